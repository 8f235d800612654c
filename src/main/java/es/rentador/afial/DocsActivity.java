/*
 * Lists documents from the local database, newest FechaDoc first, lets the user narrow them with a
 * search box, and downloads a tapped document for viewing. onCreateView creates the database and
 * the list that onActivityCreated then fills, so that order is required. A search reloads the list
 * with a LIKE query and stores the typed text in searchText, which the row adapter reads to
 * highlight matches. A tap enqueues a DownloadManager request. A receiver
 * registered on the activity looks the completed download up and opens the saved file; it is
 * unregistered when the screen's view is destroyed.
 */
package es.rentador.afial;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import es.rentador.afial.model.AppDatabase;
import es.rentador.afial.model.Doc;
import es.rentador.afial.util.ImageLoader;

import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

public class DocsActivity extends Fragment {

    private AppDatabase database;
    private ListView docsList;
    private List<Doc> docs;
    private ImageLoader imageLoader;
    private DownloadManager downloadManager;
    private BroadcastReceiver onComplete;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);
        AppUtils.getAppLanguage(this.getActivity());
        // Loads every row with no where condition. The same query runs again when the search view
        // closes.
        docs = database.queryWhere(Doc.class, " ", " order by FechaDoc desc ");
        DocsAdapter adapter = new DocsAdapter(this.getActivity(), R.layout.row_docs, docs);
        docsList.setAdapter(adapter);
        // The empty-state label is built in code, added to the list's parent and registered as the
        // empty view. The ListView shows it only while the adapter has no rows.
        TextView emptyView = new TextView(this.getActivity());
        emptyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        emptyView.setTextColor(getResources().getColor(R.color.Principal));
        emptyView.setText(getString(R.string.noHayDatos));
        emptyView.setVisibility(View.GONE);
        ((ViewGroup) docsList.getParent()).addView(emptyView);
        docsList.setEmptyView(emptyView);

        onComplete = new BroadcastReceiver() {

            public void onReceive(Context ctxt, Intent intent) {

                String action = intent.getAction();
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {

                    long completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                    DownloadManager.Query query = new DownloadManager.Query();
                    // The lookup uses the id of the download that has just completed.
                    query.setFilterById(completedId);
                    Cursor c = downloadManager.query(query);
                    if (c.moveToFirst()) {
                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        // Only a successful download goes on to be opened. Any other status falls
                        // through without a message.
                        if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                int columnUri = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                                String uri = c.getString(columnUri);
                                String path = "";
                                // When the local URI is null, the path stays empty.
                                if (uri != null) {
                                    File file = new File(Uri.parse(uri).getPath());
                                    path = file.getAbsolutePath();
                                }

                                String mimetype = c.getString(c.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    // Lets a file:// URI be handed to the viewer app
                                    Method m = null;
                                    try {
                                        // The StrictMode method is looked up by reflection. Any
                                        // failure is only printed, and the attempt to open the
                                        // file still goes ahead.
                                        m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                                        m.invoke(null);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                // The broadcast can arrive after the fragment is detached.
                                // startActivity and getString need an attached fragment, so the
                                // receiver stops here.
                                if (!isAdded()) {
                                    c.close();
                                    return;
                                }
                                // Asks for any app that views the file with its stored media type.
                                // If startActivity throws, for example because no app matches, a
                                // toast says nothing can open it.
                                try {
                                    Intent viewIntent = new Intent();
                                    viewIntent.setAction(Intent.ACTION_VIEW);
                                    viewIntent.setDataAndType(Uri.fromFile(new File(path)), mimetype);
                                    startActivity(viewIntent);
                                } catch (Exception e) {

                                    Toast.makeText(getActivity(), getString(R.string.no_hay_app_para_abrir_archivo), Toast.LENGTH_LONG).show();
                                }
                            } else {
                                // Below API 11 the file is only reported as downloaded, not
                                // opened.
                                Toast.makeText(getActivity(), getString(R.string.fichero_descargado), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    c.close();
                }
            }
        };
        // The receiver is registered on the activity rather than the fragment, and its filter
        // accepts only download-complete broadcasts.
        downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        getActivity().registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        docsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {

                String url = docs.get(position).Url;
                String urlMime = docs.get(position).MIMEType;
                // Rows with a blank Url do nothing. Otherwise the whole Url string becomes the
                // sub-path inside the app's external Downloads directory. The request carries the
                // row's MIMEType, which the receiver reads back to pick a viewer.
                if (!url.trim().equals("")) {

                    Toast.makeText(getActivity(), getString(R.string.descargando), Toast.LENGTH_LONG).show();
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.setMimeType(urlMime);
                    request.setDestinationInExternalFilesDir(getActivity(), Environment.DIRECTORY_DOWNLOADS, url);
                    downloadManager.enqueue(request);

                }

            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        menu.clear();
        // Clearing first drops items added by other fragments before the docs menu is inflated.
        inflater.inflate(R.menu.docs, menu);

        ((MainActivity) getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.opcion_docs));

        // The search box is the action view of docs_action_search, so the docs menu must define
        // that item with a SearchView.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.docs_action_search));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling, since
                // filtering already happens on every change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {

                // Single quotes are doubled so the text stays inside the SQL string literal:
                // O'Neil becomes '%O''Neil%'. The where 1=1 prefix lets the filter begin with and.
                searchText = query;
                String filter = " and (titulo like '%" + searchText.replace("'", "''") + "%' or descripcion like '%" + searchText.replace("'", "''") + "%' )";
                docs = database.queryWhere(Doc.class, " where 1=1 " + filter, " order by fechadoc desc ");
                DocsAdapter adapter = new DocsAdapter(getActivity(), R.layout.row_docs, docs);
                // docs now points to a new list, so a new adapter is set, because the old one
                // still holds the previous list.
                docsList.setAdapter(adapter);

                return true;
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Clearing searchText turns highlighting off before the full list is reloaded.
                // Returning false keeps the SearchView's default close behaviour.
                searchText = "";
                docs = database.queryWhere(Doc.class, " ", " order by fechadoc desc ");
                DocsAdapter adapter = new DocsAdapter(getActivity(), R.layout.row_docs, docs);
                docsList.setAdapter(adapter);
                return false;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_docs, null);

        // docsList and database are created here because onActivityCreated, which runs later, uses
        // both.
        docsList = rootView.findViewById(R.id.lvDocs);
        imageLoader = new ImageLoader(this.getActivity());

        database = new AppDatabase(this.getActivity());

        return rootView;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((MainActivity) getActivity()).unlockDrawer();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(onComplete);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    class DocsAdapter extends ArrayAdapter<Doc> {

        private List<Doc> items;

        public DocsAdapter(Context context, int textViewResourceId, List<Doc> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            DocViewHolder holder = null;

            Doc item = items.get(position);

            // A new row gets a holder stored in its tag, and a recycled row gets its holder back
            // from the tag, so child views are looked up at most once per row.
            if (row == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                row = inflater.inflate(R.layout.row_docs, parent, false);
                holder = new DocViewHolder(row);
                row.setTag(holder);
            } else {
                holder = (DocViewHolder) row.getTag();
            }

            String titulo = item.Titulo;
            String descripcion = item.Descripcion;
            // Both branches set both text views, so a recycled row never keeps the previous item's
            // title or description.
            if (searchText.equals("")) {
                holder.getTitle().setText(titulo);
                holder.getDescription().setText(descripcion);
            } else {
                // Highlights the search text in title and description
                titulo = AppUtils.wrapOccurrences(titulo, searchText, "<b><font color='blue'>", "</font></b>");
                holder.getTitle().setText(Html.fromHtml(titulo));
                descripcion = AppUtils.wrapOccurrences(descripcion, searchText, "<b><font color='blue'>", "</font></b>");
                holder.getDescription().setText(Html.fromHtml(descripcion));
            }
            // Dates are shown as dd-MMM-yyyy HH:mm in the device's default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy HH:mm");
            sdf.setTimeZone(TimeZone.getDefault());
            String fecha = sdf.format(item.FechaDoc);
            holder.getDate().setText(fecha);
            String url = item.UrlLogo;
            // A null or empty UrlLogo shows the configured placeholder. Both branches set the
            // logo, so a recycled row does not keep another document's image.
            if (url == null || url.equals("")) {
                holder.getLogo().setImageResource(Config.ID_ICONO_NO_IMAGE);
            } else {
                imageLoader.displayImage(url, holder.getLogo());
            }

            return row;
        }

        /**
         * Caches each child view after its first findViewById, so later getView calls for the same
         * row skip the search.
         */
        class DocViewHolder {

            View row = null;
            TextView titleView = null;
            TextView descriptionView = null;
            TextView dateView = null;
            ImageView logoView = null;

            DocViewHolder(View row) {
                this.row = row;
            }

            ImageView getLogo() {
                if (logoView == null) {
                    logoView = row.findViewById(R.id.imgDocLogo);
                }
                return (logoView);
            }

            TextView getDescription() {
                if (descriptionView == null) {
                    descriptionView = row.findViewById(R.id.lblDocDescripcion);
                }
                return (descriptionView);
            }

            TextView getDate() {
                if (dateView == null) {
                    dateView = row.findViewById(R.id.lblDocFecha);
                }
                return (dateView);
            }

            TextView getTitle() {
                if (titleView == null) {
                    titleView = row.findViewById(R.id.lblDocTitulo);
                }
                return (titleView);
            }
        }
    }

    /**
     * Holds the current search text as typed. An empty value means no search is active and no
     * highlighting is applied.
     */
    private String searchText = "";
}

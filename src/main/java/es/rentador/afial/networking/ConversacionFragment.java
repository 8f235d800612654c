/*
 * Shows the message thread with one contact, read from the local AppDatabase, and lets the user
 * send a new message through a web service. showConversation reloads the Conversacion rows for
 * contactId into the shared conversations list that MessageAdapter renders. It also sets the
 * action-bar title from the matching Participante and hides the input whenever the newest message
 * is the user's own. SendMessageTask posts the text, saves the returned message and appends it to
 * the same list. The options menu hides the thread by storing a ConversacionEliminada, removing
 * this fragment and asking the "Conversaciones" fragment to reload.
 */
package es.rentador.afial.networking;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import es.rentador.afial.Config;
import es.rentador.afial.HttpClient;
import es.rentador.afial.AppUtils;
import es.rentador.afial.MainActivity;
import es.rentador.afial.R;
import es.rentador.afial.model.AppDatabase;
import es.rentador.afial.model.networking.Conversacion;
import es.rentador.afial.model.networking.ConversacionEliminada;
import es.rentador.afial.model.networking.Participante;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragmento que muestra una conversación con un contacto
 */
public class ConversacionFragment extends Fragment {
    /**
     * A value of 0 means no contact, in which case showConversation displays an empty list.
     */
    public int contactId;
    ListView listView;
    EditText messageInput;
    Button sendButton;
    AppDatabase store;
    MessageAdapter adapter;
    TextView statusView;
    SimpleDateFormat dateFormat;
    /**
     * This is the adapter's backing list; it is only changed in place (clear, addAll, add) so the
     * adapter keeps seeing the same object.
     */
    List<Conversacion> conversations = new ArrayList<Conversacion>();
    /**
     * Starts empty, is replaced in onActivityCreated with a generic string, and then with the
     * participant's name when one is found.
     */
    String title = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout params are not resolved against the
        // container.
        View view = inflater.inflate(R.layout.fragment_conversacion, null);
        listView = view.findViewById(R.id.lvConversaciones);
        sendButton = view.findViewById(R.id.btnConversacionEnviarMensaje);
        messageInput = view.findViewById(R.id.txtConversacionEditMensaje);
        statusView = view.findViewById(R.id.lblParticipanteConversacionEstado);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(AppUtils.isNetworkAvailable(getActivity())){
                    // From Honeycomb on, plain execute() runs AsyncTasks one at a time, so the
                    // thread pool executor lets this send run alongside other tasks.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        new SendMessageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,messageInput.getText().toString());
                    } else {
                        new SendMessageTask().execute(messageInput.getText().toString());
                    }
                }else{
                    Toast.makeText(getActivity(), getString(R.string.internet_requerido), Toast.LENGTH_LONG).show();
                }
            }
        });
        return view;
    }

    public static ConversacionFragment newInstance(int contactId){
        ConversacionFragment fragment = new ConversacionFragment();
        // contactId is set as a plain field; onActivityCreated later passes it to
        // showConversation.
        fragment.contactId = contactId;
        return fragment;
    }

    /**
     * Requires onCreateView to have run, because listView, statusView and the input views are used
     * here. The id is also recorded in MainActivity.pendingSelection.
     */
    public void showConversation(int contactId){
        MainActivity.pendingSelection = contactId;
        this.contactId  = contactId;
        if(store == null){
            store = new AppDatabase(getActivity());
        }
        store.getDb();
        List<Conversacion> conversations = new ArrayList<Conversacion>();
        if(contactId!=0) {
            // Ordered by creation time, so the last element is the newest message, which the check
            // below relies on.
            conversations = store.queryWhere(Conversacion.class, " where idcontacto=" + contactId, " order by creada ");
            List<Participante> participantes = store.queryWhere(Participante.class, " where idparticipante=" + contactId, "");
            // When no participant matches, the title keeps its previous value.
            if(participantes.size()>0){
                Participante participante = participantes.get(0);
                title = participante.Nombre;
                ((MainActivity) getActivity()).getSupportActionBar().setTitle(title);
            }
        }
        // The rows are copied into the field list rather than replacing it, so an existing adapter
        // only needs notifyDataSetChanged.
        this.conversations.clear();
        this.conversations.addAll(conversations);
        if (adapter == null) {
            adapter = new MessageAdapter(getActivity(), R.layout.row_conversacion, this.conversations);
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        // The input is shown again first; otherwise it would stay hidden after switching from a
        // contact whose last message was ours.
        statusView.setVisibility(View.GONE);
        sendButton.setVisibility(View.VISIBLE);
        messageInput.setVisibility(View.VISIBLE);
        if(conversations.size()>0) {
            // Scrolls to the newest message.
            listView.setSelection(conversations.size() - 1);
            // The last message is ours: wait for the reply before sending another
            if (conversations.get(conversations.size() - 1).EnviasTu == true) {
                statusView.setVisibility(View.VISIBLE);
                sendButton.setVisibility(View.GONE);
                messageInput.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        store = new AppDatabase(getActivity());
        // Month uses "MMM", the locale's abbreviated month name. The format must exist before
        // showConversation attaches the adapter that uses it.
        dateFormat = new SimpleDateFormat("dd/MMM/yyyy HH:mm:ss");
        title = getString(R.string.opcion_conversacion);
        showConversation(contactId);
        // This text view is added to the list's parent and set as its empty view, so it appears
        // only while the adapter has zero items.
        TextView textView = new TextView(getActivity());
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textView.setTextColor(getResources().getColor(R.color.Principal));
        textView.setText(getString(R.string.conversacion_vacia));
        textView.setVisibility(View.GONE);
        ((ViewGroup)listView.getParent()).addView(textView);
        listView.setEmptyView(textView);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears any items already in the menu before inflating this fragment's own.
        menu.clear();
        inflater.inflate(R.menu.conversacion, menu);//Borrar la conversacion
        ((MainActivity)getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        ((MainActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((MainActivity)getActivity()).getSupportActionBar().setTitle(title);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.BorrarConversacion){
            new AlertDialog.Builder(getActivity())
                    .setMessage(getString(R.string.deseas_ocultar_conversacion))
                    .setNegativeButton(getString(R.string.cancelar), null)
                    .setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            ConversacionEliminada conversacionEliminada = new ConversacionEliminada();
                            // Only the contact id is recorded; the stored messages themselves are
                            // not deleted.
                            conversacionEliminada.IdContacto = contactId;
                            store.insertRecord(conversacionEliminada);
                            getActivity().getSupportFragmentManager().beginTransaction().remove(ConversacionFragment.this).commit();
                            // The fragment tagged "Conversaciones" is cast to
                            // ConversationListFragment, so anything registered under that tag must
                            // be of that type.
                            Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("Conversaciones");
                            if(fragment != null) {
                                ((ConversationListFragment) fragment).loadConversations();
                            }
                            Toast.makeText(getActivity(), R.string.conversacion_ocultada, Toast.LENGTH_LONG).show();
                        }
                    }).show();
        }
        // Returns the superclass result even when the delete item was handled here.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Takes the message text as its single parameter. sent carries the saved message from the
     * worker thread to onPostExecute.
     */
    class SendMessageTask extends AsyncTask<String, Void, Boolean> {
        Conversacion sent;

        @Override
        protected Boolean doInBackground(String... params) {
            String message = params[0];
            // Every user value is URL-encoded; estado is always 0 and the recipient is this
            // fragment's contactId.
            String url = "https://servicespanel.example/APIC/EnviaMensaje?clave=YOUR_API_KEY&user=" + Uri.encode(Config.email)
                    + "&password=" + Uri.encode(Config.password) + "&texto=" + Uri.encode(message)
                    + "&estado=0&idcontactoto=" + contactId;
            String result = HttpClient.fetchJson(url);
            AppDatabase store = new AppDatabase(getActivity());
            // An empty or "error" reply yields false and nothing is saved.
            if(result.equals("") || result.startsWith("error")){
                return false;
            }else{
                JSONObject jObject = null;
                try {
                   jObject = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }

                Conversacion conversacion = AppDatabase.fromJson(Conversacion.class, jObject);
                // Both fields are set locally regardless of the reply, so showConversation later
                // treats the message as our own and files it under this contact.
                conversacion.EnviasTu = true;
                conversacion.IdContacto = contactId;
                try {
                    // The key field is looked up by reflection; if it is missing,
                    // NoSuchFieldException makes the task return false.
                    store.saveByField(conversacion, Conversacion.class.getField("IdConversacion"));
                    sent = conversacion;
                }catch(NoSuchFieldException ex){
                    ex.printStackTrace();
                    return false;
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The fragment may have been detached during the request, in which case getActivity
            // and the views can no longer be used.
            if (!isAdded()) {
                return;
            }
            if(result){
                // The message is appended to the shared list instead of reloading from the
                // database, and the input is hidden just as showConversation does when the last
                // message is ours.
                conversations.add(sent);
                Toast.makeText(getActivity(), R.string.mensaje_enviado, Toast.LENGTH_LONG).show();
                adapter.notifyDataSetChanged();
                messageInput.setText("");
                statusView.setVisibility(View.VISIBLE);
                sendButton.setVisibility(View.GONE);
                messageInput.setVisibility(View.GONE);
            }else{
                Toast.makeText(getActivity(), R.string.error_enviando_mensaje, Toast.LENGTH_LONG).show();
            }
            // The button label and state are restored in both outcomes, even though a successful
            // send hides the button.
            sendButton.setText(R.string.enviar);
            sendButton.setEnabled(true);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            sendButton.setText(R.string.enviando);
            sendButton.setEnabled(false);
        }
    }

    /**
     * messages is the same list object as the fragment's conversations, so additions there show up
     * after notifyDataSetChanged.
     */
    class MessageAdapter extends ArrayAdapter<Conversacion> {
        private List<Conversacion> messages = new ArrayList<Conversacion>();

        public MessageAdapter(Context context, int textViewResourceId, List<Conversacion> objects) {
            super(context, textViewResourceId, objects);
            this.messages = objects;
        }

        @Override
        public int getCount() {
            if(messages!=null) {
                return messages.size();
            }else{
                return 0;
            }
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the id, so ids are not stable across reloads.
            return position;
        }

        @Override
        public Conversacion getItem(int index) {
            if(messages!=null) {
                return messages.get(index);
            }else{
                return null;
            }
        }

        private class MessageViewHolder {
            public TextView messageText;
            public TextView infoText;
            public LinearLayout contentLayout;
            public LinearLayout bubbleLayout;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            View row = convertView;
            MessageViewHolder holder;
            Conversacion message = getItem(i);
            // Rows are recycled through the view holder in the tag, so bindBubble has to set
            // alignment and background on every call.
            if (row == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                row = inflater.inflate(R.layout.row_conversacion, null);
                holder = createHolder(row);
                row.setTag(holder);
            } else {
                holder = (MessageViewHolder) row.getTag();
            }
            boolean myMessage = message.EnviasTu;
            bindBubble(holder, myMessage);
            holder.messageText.setText(message.Mensaje);
            // Uses the fragment's dateFormat, which must already be set when rows are drawn.
            holder.infoText.setText(dateFormat.format(message.Creada));
            return row;
        }

        // Own messages are aligned right, received ones left
        private void bindBubble(final MessageViewHolder holder, boolean mine) {
            int gravity = Gravity.LEFT;
            RelativeLayout.LayoutParams layoutParams ;
            if (mine) {
                holder.bubbleLayout.setBackgroundResource(R.drawable.in_message_bg);
                gravity = Gravity.RIGHT;
                LinearLayout.LayoutParams linearParams = ((LinearLayout.LayoutParams) holder.bubbleLayout.getLayoutParams());
                linearParams.gravity = gravity;
                holder.bubbleLayout.setLayoutParams(linearParams);
                layoutParams = (RelativeLayout.LayoutParams) holder.contentLayout.getLayoutParams();
                // Each branch clears the opposite parent-alignment rule with 0, because a recycled
                // row may still carry it from a message of the other side.
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            } else {
                holder.bubbleLayout.setBackgroundResource(R.drawable.out_message_bg);
                gravity = Gravity.LEFT;
                LinearLayout.LayoutParams linearParams = ((LinearLayout.LayoutParams) holder.bubbleLayout.getLayoutParams());
                linearParams.gravity = gravity;
                holder.bubbleLayout.setLayoutParams(linearParams);
                layoutParams = (RelativeLayout.LayoutParams) holder.contentLayout.getLayoutParams();
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            }
            holder.contentLayout.setLayoutParams(layoutParams);
            // The text and info labels get the same gravity as the bubble, so their contents sit
            // on the same side.
            LinearLayout.LayoutParams textParams = (LinearLayout.LayoutParams) holder.messageText.getLayoutParams();
            textParams.gravity = gravity;
            holder.messageText.setLayoutParams(textParams);
            LinearLayout.LayoutParams infoParams = (LinearLayout.LayoutParams) holder.infoText.getLayoutParams();
            infoParams.gravity = gravity;
            holder.infoText.setLayoutParams(infoParams);
        }

        private MessageViewHolder createHolder(View row) {
            MessageViewHolder holder = new MessageViewHolder();
            holder.messageText = row.findViewById(R.id.lblMensajeTexto);
            holder.contentLayout = row.findViewById(R.id.llMensajecontent);
            holder.bubbleLayout = row.findViewById(R.id.mensajeContentWithBackground);
            holder.infoText = row.findViewById(R.id.lblMensajeInfo);
            return holder;
        }
    }
}

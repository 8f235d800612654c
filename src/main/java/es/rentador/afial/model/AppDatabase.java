/*
 * Maps Tabla subclasses onto SQLite tables by reflection: a class's simple name is the table name,
 * and its persistent fields, with superclass fields after its own, are the columns. Rows are read
 * into objects by queryObjects, written by insertRecord, updateRecord and saveByField, and
 * converted to and from JSON. Tables registered in the static syncTables list are created and
 * seeded from raw resources in onCreate, then refreshed from web services by syncTables, either
 * fully replaced or incrementally through a modified-date column. All reads and writes share the
 * static db connection, which getDb opens lazily, so methods that touch db directly need getDb to
 * have run first.
 */
package es.rentador.afial.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import es.rentador.afial.Config;
import es.rentador.afial.HttpClient;
import es.rentador.afial.AppUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppDatabase extends SQLiteOpenHelper {
	private Context context;
	/**
	 * When true, a table's key column is named "Id" plus the table name, so Producto gives
	 * IdProducto; when false it is the table name plus "Id", giving ProductoId. A SyncTable's
	 * idColumn overrides both.
	 */
	public static boolean useIdPrefix = true;

	/**
	 * initDatabase runs these on every start against an existing file and ignores their errors, so
	 * adding a column that is already there does no harm.
	 */
	public static String[] upgradeStatements = {
										"alter table AppImage add column Link;",
										"alter table AppImage add column LinkEN;",
	};

	/**
	 * Registry of tables that onCreate creates and seeds and that syncAll refreshes;
	 * createTableFromJson also looks up a table's idColumn override here.
	 */
	public static List<SyncTable> syncTables= new ArrayList<AppDatabase.SyncTable>();
	/**
	 * When set, onCreate returns without creating or seeding any table.
	 */
	public static boolean created;

	//access persistent field names
	public static List<Field> getPersistentFields(Class c) {
		// Fields are returned in declared-class order, and each superclass's fields are appended
		// after them. A field whose declared _id sits in a superclass therefore comes last, which
		// the "last" checks in updateRecord and createTableFromJson rely on.
		Field[] fields =c.getDeclaredFields(); 
		Field[]persistentFields=new Field[fields.length];
		System.arraycopy(fields, 0, persistentFields, 0, fields.length);
		List<Field>final_fields=new ArrayList<Field>();

		for (int i = 0; i < persistentFields.length; i++) {
			// Skips fields whose type is List or a supertype of it, so list relations never become
			// columns.
			if (persistentFields[i].getType().isAssignableFrom(List.class)) continue;
			if (persistentFields[i]==null) continue;
			if (persistentFields[i].getName().startsWith("$change")) continue;
			if (persistentFields[i].getName().equals("serialVersionUID")) continue;
			final_fields.add(persistentFields[i]);
		}
		// Recursion stops at Object, so fields of every intermediate superclass are included.
		if (c.getSuperclass()!=null && !c.getSuperclass().getSimpleName().equals("Object"))
			final_fields.addAll(getPersistentFields(c.getSuperclass()));
		return final_fields;
	}

	//get all data from JSON array
	public static<T extends Tabla>	List<T>  fromJsonArray(Class<T> clase,JSONArray array){
		List<T> datos=new ArrayList<T>();
		// A JSON array entry that is not an object is logged and skipped, so the result can be
		// shorter than the array.
		for (int i = 0; i < array.length(); i++) {
			try {
				datos.add(fromJson(clase,array.getJSONObject(i)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return datos;
	}

	//get object from JSONData
	public static<T extends Tabla> T fromJson(Class<T> clase, JSONObject data){
		List<Field> fields=AppDatabase.getPersistentFields(clase);
		T obj=null;
		try {
			obj = clase.newInstance();
		} catch (InstantiationException e1) {
			e1.printStackTrace();
		} catch (IllegalAccessException e1) {
			e1.printStackTrace();
		}
		for (Field field : fields) {
			// _id is never taken from JSON, so the local autoincrement key is left at its default.
			if (!field.getName().equals("_id")){
				// A missing key leaves the field at its constructor value, but an explicit JSON
				// null sets it to null.
				if (!data.has(field.getName())) continue;
				try {
					if (data.isNull(field.getName())){
						field.set(obj, null);
						continue;
					}
					// Conversion is chosen by the field type: int, boolean or Boolean, Date, which
					// is parsed from the JSON date string into milliseconds, and double. Every
					// other type gets the string form, so a long or Integer field fails to set,
					// and that field is logged and skipped.
					field.set(obj, field.getType().isAssignableFrom(int.class) ? data.getInt(field.getName()): 
						(field.getType().isAssignableFrom(Boolean.class)||field.getType().isAssignableFrom(boolean.class)) ? data.getBoolean(field.getName()):
							field.getType().isAssignableFrom(Date.class) ? new Date(AppUtils.parseJsonDate( data.getString(field.getName()))):
								field.getType().isAssignableFrom(double.class) ? data.getDouble(field.getName()) :
									data.getString(field.getName())
							);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}
		return obj;


	}
	
	/**
	 * Appended to the app data directory to build the on-disk path that databaseExists checks.
	 */
	private static String databaseDir ="/databases/";
	public static SQLiteDatabase db;
	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public AppDatabase(Context context) {
		// The file name and the asset name are both "afial20", and the version is 20. onUpgrade
		// does nothing, so schema changes go through upgradeStatements instead.
		super(context, "afial20", null, 20);
		this.context = context;
	}


	/**
	 * getData all records queried
	 * @param query
	 * @param clase
	 * @return
	 */
	public<T extends Tabla> List<T> queryAll(String query, Class<T> clase) {
		return queryObjects(query,clase,"","");
	}


	/**
	 * Existence is tested by opening the file read-only; an open failure counts as absent, and a
	 * successful open is closed at once.
	 */
	private boolean databaseExists() {
		SQLiteDatabase checkDB = null;
		String myPath = AppUtils.getDataDirectory(context) + AppDatabase.databaseDir+"afial20";

		try{
			checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
		}catch(SQLiteException e){
			//database does't exist yet.
		}

		if(checkDB != null){
			checkDB.close();
		}

		return checkDB == null ? false : true;
	}

	private void copyDatabaseFromAssets() throws IOException {
		InputStream myInput = context.getAssets().open("afial20");
		// This throwaway helper has the same database name, so its getPath gives the exact file
		// the main helper uses, without running the main onCreate.
		class AssetDatabaseHelper extends SQLiteOpenHelper{

			public AssetDatabaseHelper(Context context, String name, int version){
				super(context,name,null,version);
			}
			@Override
			public void onCreate(SQLiteDatabase db) {}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
		}
		AssetDatabaseHelper helper = new AssetDatabaseHelper(context, "afial20", 20);
		SQLiteDatabase assetDb = helper.getReadableDatabase();
		String assetDbPath = assetDb.getPath();
		assetDb.close();
		OutputStream myOutput = new FileOutputStream(assetDbPath);
		byte[]buffer = new byte[1024];
		int length;
		// Copies in 1 KB chunks, overwriting the database file with the bundled asset byte for
		// byte.
		while ((length = myInput.read(buffer))>0){
			myOutput.write(buffer, 0, length);
		}
		myOutput.flush();
		myOutput.close();
		myInput.close();
	}

	/**
	 * getData all records
	 * @param clase
	 * @param where
	 * @param sort
	 * @return
	 */
	public<T extends Tabla> List<T> queryWhere(Class<T> clase,String where, String sort) {
		return queryObjects(null,clase,where,sort);
	}

	/**
	 * Main Query for convert automaticaly in objects
	 * @param query
	 * @param clase
	 * @param where
	 * @param sort
	 * @return
	 */
	public<T extends Tabla> List<T> queryObjects(String query,Class<T> clase,
			String where, String sort) {
		// The table name is the class's simple name, and columns are matched to fields by name
		// through getColumnIndex. A custom query must therefore return a column named after every
		// persistent field.
		String tableName = clase.getSimpleName();
		List<Field> fields = getPersistentFields(clase);
		List<Field> persistentFields=new ArrayList<Field>();

		Cursor cursor;
		String txtFields="";
		for (int i=0;i<fields.size();i++) {
			if (fields.get(i).getType().isAssignableFrom(List.class)) continue;
			txtFields=txtFields+fields.get(i).getName()+ (i==fields.size()-1 ? "" : ",");
			persistentFields.add(fields.get(i));
		}
		// where and sort are appended verbatim, so callers pass the keywords themselves, such as "
		// where Code=5" and "order by Name". With fields Name, Price and _id this builds "select
		// Name,Price,_id from Producto  where Code=5 order by Name".
		if(query==null)
			cursor = db.rawQuery("select " + txtFields + " from " +tableName+" "+where+" "+sort, null );
		else
			cursor = db.rawQuery(query+" "+where+" "+sort, null );


		List<T> datos = new ArrayList<T>();
		if (cursor.moveToFirst()) {
			do {
				T obj=null;
				try { obj = clase.newInstance(); } 
				catch (InstantiationException e1) {
					e1.printStackTrace();
				} catch (IllegalAccessException e1) {
					e1.printStackTrace();
				}
				for (int i=0;i<persistentFields.size();i++) {
					try {
						// Reading mirrors how values are stored: int as integer, Date as epoch
						// milliseconds, boolean as 1 for true and anything else for false, double
						// as real, and every other type as text.
						if (persistentFields.get(i).getType().isAssignableFrom(int.class))
							persistentFields.get(i).set(obj, cursor.getInt(cursor.getColumnIndex(persistentFields.get(i).getName())));
						else if (persistentFields.get(i).getType().isAssignableFrom(Date.class))
							persistentFields.get(i).set(obj, new Date(cursor.getLong(cursor.getColumnIndex(persistentFields.get(i).getName()))));
						else if (persistentFields.get(i).getType().isAssignableFrom(Boolean.class)||persistentFields.get(i).getType().isAssignableFrom(boolean.class))
							persistentFields.get(i).set(obj, cursor.getInt(cursor.getColumnIndex(persistentFields.get(i).getName()))==1);
						else if (persistentFields.get(i).getType().isAssignableFrom(double.class))
							persistentFields.get(i).set(obj, cursor.getDouble(cursor.getColumnIndex(persistentFields.get(i).getName())));
						else {
							persistentFields.get(i).set(obj, cursor.getString(cursor.getColumnIndex(persistentFields.get(i).getName())));
							obj.getClass().getSimpleName().contains("Producto");
						}
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
				}
				datos.add(obj);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return datos;
	}

	//syncronice remote data
	public void syncAll(){
		syncTables(AppDatabase.syncTables);
	}

	//syncronice remote data in only one table
	public void syncOne(SyncTable table){
		List<SyncTable> tablas = new ArrayList<SyncTable>();
		tablas.add(table);
		syncTables(tablas);
	}


	//syncronice remote data in tables
	public void syncTables(List<SyncTable> tables){
		for (final SyncTable t : tables) {
			// Disabled entries are skipped, but they still supply idColumn overrides to
			// createTableFromJson.
			if (!t.enabled) continue;
			String tableName = t.table.getClass().getSimpleName();
			String idName=tableName+"Id";
			if (AppDatabase.useIdPrefix)
				idName="Id"+tableName;

			//use especific Id in table
			if (!t.idColumn.equals("")) idName=t.idColumn;

			int maxId=0;
			long maxDate=0;
			String url=t.url;
			if (url.equals("")) {
				// With no URL given, the endpoint is read from the static Config field named WS_
				// plus the upper-cased table name, so Producto uses Config.WS_PRODUCTO.
				try {
					url = (String) Config.class.getField("WS_"+tableName.toUpperCase()).get(url);
				} catch (NoSuchFieldException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}

			boolean firstSync=true;
			// An aggregate query returns one row even on an empty table, where max() is null and
			// getLong gives 0. So with a modified column, firstSync always becomes false and each
			// record is checked against existing ids.
			if (!t.modifiedColumn.equals("")) {
				Cursor c = db.rawQuery("Select max("+idName+"),max("+(t.modifiedColumn.equals("")?"0":t.modifiedColumn)+") from "+tableName, null);
				if (c.moveToFirst()) {
					maxId=c.getInt(0);
					maxDate=c.getLong(1);
					firstSync=false;
				}
				c.close();
			}
			if (!t.modifiedColumn.equals(""))
				url=url+"?f="+Long.toString(maxDate);
			String json=HttpClient.fetchJson(url);

			try {
				// An empty response skips the table before any transaction starts. The same test
				// guards endTransaction in finally, which still runs on continue.
				if (json.trim().equals("")) continue;
				if (t.useTransaction) AppDatabase.db.beginTransaction();

				// Without a modified column, the table is wiped and the whole response is
				// reinserted, since firstSync stays true.
				if (t.modifiedColumn.equals("")) {
					//empty table before create
					AppDatabase.db.execSQL("delete from "+tableName);
				}

				createTableFromJson(AppDatabase.db, t.table,false,false,json,firstSync,t.excludedColumns);
				// Only reached when loading did not throw. Otherwise endTransaction rolls back, so
				// a malformed response leaves the table as it was, including the delete above.
				if (t.useTransaction) AppDatabase.db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				if (!json.trim().equals("") && t.useTransaction) AppDatabase.db.endTransaction();
			}
		}}

	//update record data
	public Boolean updateRecord(Tabla tabla) {
		if (tabla==null) return false;
		List<Field> fields=getPersistentFields(tabla.getClass());
		String sql="";
		sql="update " + tabla.getClass().getSimpleName()+" set ";

		String fieldStr="";
		int idRec=0;
		// Builds "a=?,b=?" over every field except _id. _id is taken out of the list and its value
		// becomes the WHERE key.
		for (int i=0;i<fields.size();i++) {
			if (!fields.get(i).getName().equals("_id")) {
				Boolean last= fields.size()-1==i || 
						(fields.get(fields.size()-1).getName().equals("_id") &&
								fields.size()-2==i);
				Field y=fields.get(i);
				fieldStr=fieldStr + y.getName()+ "=?"+(last ? "" : ",");
			}
			else {
				try {
					idRec=fields.get(i).getInt(tabla);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					return false;
				} catch (IllegalAccessException e) {
					e.printStackTrace();
					return false;
				}
			}
		}
		// A record that was never inserted, with _id 0, is not updated, and the method reports
		// false.
		if (idRec==0) return false;
		sql=sql+fieldStr+" where _id="+Integer.toString(idRec);
		SQLiteStatement st;
		st = db.compileStatement(sql);
		st.clearBindings();
		// Placeholder positions are i+1, so they match the set list only while _id is the last
		// field. Booleans are bound as 1 or 0, dates as milliseconds, nulls as NULL, and
		// everything else as its toString text.
		for (int i = 0; i < fields.size(); i++) {
			try {
				if (!fields.get(i).getName().equals("_id")) {
					if (fields.get(i).get(tabla)==null) st.bindNull(i+1);
					else if (fields.get(i).getType().isAssignableFrom(Boolean.class)||fields.get(i).getType().isAssignableFrom(boolean.class))
						st.bindLong(i+1,(Boolean)fields.get(i).get(tabla) ?1:0);
					else if (fields.get(i).getType().isAssignableFrom(Date.class))
						st.bindLong(i+1,((Date)fields.get(i).get(tabla)).getTime());
					else st.bindString(i+1, fields.get(i).get(tabla).toString());
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				return false;
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				return false;
			}
		}
		st.execute();
		st.close();
		return true;

	}

	//create table from class and json data
	public void createTable(SQLiteDatabase db, Tabla table,
			Boolean createTable,
			Boolean fromAssets,
			String jsonData,boolean firstSync) throws JSONException {
		createTableFromJson(db, table, createTable, fromAssets, jsonData, firstSync, null);
	}
	
	//create table from class and json data in local assets or by string
	public void createTableFromJson(SQLiteDatabase db, Tabla table,
			Boolean createTable,
			Boolean fromAssets,
			String jsonData,boolean firstSync,List<String>excluded) throws JSONException {
		// Three statements are built in one pass: the CREATE with every field, and the INSERT and
		// UPDATE with every field except _id and excluded ones. fieldNames and fieldValues stay
		// parallel, so position j gives a column name and its bind kind.
		String tableName =table.getClass().getSimpleName();
		Log.i("tabla", tableName);
		String sql = "create table "+tableName+" (";
		String sql2 = "insert into "+tableName+"(";
		String sql3=  "update "+tableName+" set ";

		List<String> fieldNames= new ArrayList<String>();
		List<String> fieldValues=new ArrayList<String>();
		String pk="";
		String idCol=tableName+"Id";
		if (AppDatabase.useIdPrefix)
			idCol="Id"+tableName;
		//especific table id
		for (SyncTable t : syncTables) {
			if (t.table.getClass().getSimpleName().equals(tableName))
				if (!t.idColumn.equals("")) idCol=t.idColumn;
		}
		List<Field> fields = getPersistentFields(table.getClass());
		String signos="";
		for (int i=0;i<fields.size();i++) {
			if (fields.get(i).getType().isAssignableFrom(List.class)) continue;
			// Column types: int, boolean and Date are stored as integer, double as real, and every
			// other type as text.
			String fieldType= fields.get(i).getType().isAssignableFrom(int.class) ? "integer" : "text";
			if (fields.get(i).getType().isAssignableFrom(Boolean.class)||fields.get(i).getType().isAssignableFrom(boolean.class))
				fieldType="integer";
			if (fields.get(i).getType().isAssignableFrom(Date.class))
				fieldType="integer";
			if (fields.get(i).getType().isAssignableFrom(double.class))
				fieldType="real";
			// Excluded columns are still created in the table but are never filled from JSON.
			if (!fields.get(i).getName().equals("_id")) {
				if (!(excluded!=null && excluded.contains(fields.get(i).getName()))){
					if (fields.get(i).getType().isAssignableFrom(Date.class))
						fieldValues.add("date");
					else if (fields.get(i).getType().isAssignableFrom(Boolean.class)||fields.get(i).getType().isAssignableFrom(boolean.class))
						fieldValues.add("boolean");
					else if (fields.get(i).getType().isAssignableFrom(double.class))
						fieldValues.add("double");
						
					else fieldValues.add(fieldType);
				}
			}
			pk= fields.get(i).getName().equals("_id") ? " primary key autoincrement " : "";
			// "last" is also true for the field before _id, so the lists close correctly when _id
			// is the final field. With fields Name, Price and _id this gives "insert into
			// T(Name,Price)", "Name=?,Price=?" and "?,?".
			Boolean last= i==fields.size()-1 || 
					(fields.get(fields.size()-1).getName().equals("_id")&&
							i==fields.size()-2);

			if (!fields.get(i).getName().equals("_id") && !(excluded!=null && excluded.contains(fields.get(i).getName())))
			{
				fieldNames.add(fields.get(i).getName());
				sql2 = sql2+fields.get(i).getName()+((last) ? ")" : ",");
				sql3= sql3+fields.get(i).getName()+"=?"+(last ? "" : ",");
				signos=signos+"?"+(last?"":",");
			}
			sql=sql+fields.get(i).getName()+ " "+fieldType+pk+(i==fields.size()-1 ? ");" : ",");
		}
		if (createTable) {
			try {
				db.execSQL(sql);
			}
			catch ( SQLException e) {
				e.printStackTrace();
			}
		}
		List<Integer> files=new ArrayList<Integer>();
		//Load data from local in res/raw
		if (fromAssets) {
			// Seed data comes from raw resources named after the lower-cased table and then
			// numbered 1 to 9, such as producto, producto1 up to producto9. Missing names are
			// skipped. Otherwise the loop runs once over jsonData.
			String package_name = context.getPackageName();
			for (int i=0;i<10;i++) {
				int rawid=context.getResources().getIdentifier(tableName.toLowerCase()+(i==0 ? "" : Integer.toString(i)), "raw", package_name);
				if (rawid!=0) files.add(rawid);
			}
		} else files.add(0);


		String jsonD=""; 
		for (Integer file : files) {
			if (fromAssets) { 
				try {
					jsonD = AppUtils.readRawResource(context, file);
				} catch (IOException e1) { e1.printStackTrace(); }
			}
			else jsonD=jsonData;
			if (jsonD.equals("")) continue;
			try {
				JSONArray content=new JSONArray();
				// A single JSON object is wrapped into a one-element array, so the loop below
				// handles both shapes.
				if (jsonD.trim().startsWith("["))
					content = new JSONArray(jsonD);
				else 
					content.put(new JSONObject(jsonD));
				for (int i=0;i<content.length();i++) {
					JSONObject contentRecord = content.getJSONObject(i);
					// true inserts a new record, false updates the existing one
					boolean existRecord=firstSync;
					int id=0;
					if (!firstSync) {
						// The record must carry the id column, or getJSONObject throws and the
						// whole load aborts. Existing ids are queried again for every record, so
						// records inserted earlier in the same load are found.
						id = contentRecord.getInt(idCol);
						List<Integer> data = this.queryColumn(Integer.class, "select "+idCol+" from  "+tableName);
						existRecord = !(data.contains(id));
					}

					SQLiteStatement st = db.compileStatement((existRecord ? sql2+" values("+signos+")" : sql3+" where "+idCol+"="+Integer.toString(id)));

					st.clearBindings();
					for (int j = 0; j < fieldNames.size(); j++) {
						// A JSON null read as a string gives "null", which is bound as 0 for
						// numbers and dates, false for booleans and an empty string for text. A
						// missing key throws, and the exception is rethrown below.
						if (fieldValues.get(j).equals("integer")){ st.bindLong(j+1, Integer.parseInt( contentRecord.getString(fieldNames.get(j)).equals("null") ? "0" :contentRecord.getString(fieldNames.get(j))));
						}
						if (fieldValues.get(j).equals("double")){
							st.bindDouble(j+1, Double.parseDouble( contentRecord.getString(fieldNames.get(j)).equals("null") ? "0" :contentRecord.getString(fieldNames.get(j))));
						}
						if (fieldValues.get(j).equals("date")){
							st.bindLong(j+1, AppUtils.parseJsonDate(contentRecord.getString(fieldNames.get(j)).equals("null") ? "0" :contentRecord.getString(fieldNames.get(j))));
						}
						if (fieldValues.get(j).equals("boolean")){
							String boolStr=contentRecord.getString(fieldNames.get(j)).equals("null") ? "false" :contentRecord.getString(fieldNames.get(j));
							st.bindLong(j+1, boolStr.toLowerCase().equals("true") ? 1 : 0);
						}
						if (fieldValues.get(j).equals("text")) st.bindString(j+1, contentRecord.getString(fieldNames.get(j)).equals("null") ? "" :contentRecord.getString(fieldNames.get(j)));
					}
					st.execute();
					st.close();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}



	/**
	 * Apply the upgrade statements to the existing database,
	 * or copy the bundled database from assets
	 */
	public void initDatabase() throws IOException {
		// For an existing file, each upgrade statement is tried and failures are ignored.
		// Otherwise the helper is opened to create the file, which runs onCreate, and the bundled
		// asset is then copied over it.
		if (databaseExists()) {
			for (String statement : AppDatabase.upgradeStatements) {
				try {
					getWritableDatabase().execSQL(statement);
				} catch (Exception e) {}
			}
		}else{
			getReadableDatabase();
			getReadableDatabase().close();
			try {
				this.copyDatabaseFromAssets();
			} catch (IOException e) {
				throw new Error("Error copying database");
			}
		}
	}


	//update the record matching the field value, or insert it
	public int saveByField(Tabla table, Field field) {
		int fieldValue=0;
		// The matching field must be an int. A reflection failure returns -1 before any query
		// runs.
		try { fieldValue = field.getInt(table); } 
		catch (IllegalAccessException e) { e.printStackTrace(); return -1;}
		List<? extends Tabla> datos= queryWhere(table.getClass()," where "+field.getName()+"="+fieldValue,"");
		int idRecord=0;
		// When a row matches, the first match's _id is copied into the object so updateRecord can
		// target it, and that _id is returned. Otherwise the new row id from insertRecord is
		// returned.
		if (datos.size()>0){
			table._id=datos.get(0)._id;
			idRecord=table._id;
			updateRecord(table);
		}else idRecord=insertRecord(table);
		return idRecord;
	}

	public int insertRecord(Tabla tabla) {
		List<Field> fields=getPersistentFields(tabla.getClass());
		String tableName = tabla.getClass().getSimpleName();

		ContentValues values = new ContentValues();
		// _id is left out so SQLite assigns it. Dates are stored as milliseconds, booleans through
		// ContentValues as 1 or 0, and all other values as their toString text.
		for (int i=0;i<fields.size();i++) {
			if (!fields.get(i).getName().equals("_id")) {
				Field y=fields.get(i);
				try {
					if (y.get(tabla)==null) values.putNull(y.getName());
					else if (y.getType().isAssignableFrom(Date.class))
						values.put(y.getName(), ((Date)y.get(tabla)).getTime());
					else if (fields.get(i).getType().isAssignableFrom(Boolean.class)||fields.get(i).getType().isAssignableFrom(boolean.class))
						values.put(y.getName(),(Boolean)y.get(tabla));
					else values.put(y.getName(),y.get(tabla).toString());

				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}
		// db.insert returns the new row id, or -1 on failure, narrowed here to int.
		return (int) db.insert(tableName, null, values);
	}

	/**
	 * Convert record as JSonData
	 * @param table
	 * @return
	 */
	public JSONObject toJson(Tabla table){
		if (table==null) return null;
		List<Field> fields=getPersistentFields(table.getClass());
		JSONObject record = new JSONObject();
		for (Field field : fields) {
			try {
				// Dates become "/Date(millis)/", so a Date of 1000 ms gives "/Date(1000)/", the
				// form fromJson's date parsing reads back. Other values, including _id, are put as
				// they are.
				record.put(field.getName(), 
						field.getType().isAssignableFrom(Date.class) && field.get(table) != null ? 
								"/Date("+((Date)field.get(table)).getTime()+")/" : 
									field.get(table));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return record;

	}

	public JSONArray toJsonArray(List<? extends Tabla> table){
		JSONArray tablas = new JSONArray();
		for (Tabla tabla : table)
			tablas.put(toJson(tabla));
		return tablas;

	}
	public SQLiteDatabase getDb() {
		// Caches the writable connection in the static db shared by every instance and by the
		// static helpers.
		if (db==null) db = this.getWritableDatabase();
		return db;
	}


	/**
	 * getData result string join by separator
	 * @param query
	 * @param separator
	 * @return
	 */
	public String queryJoined(String query, String separator) {
		getDb();
		Cursor cursor = db.rawQuery(query, null);
		String regs="";
		if (cursor.moveToFirst()) {
			do {
				// Joins the first column of each row with the separator between rows only: rows
				// "a" and "b" with "," give "a,b", and no rows give "".
				regs=regs+cursor.getString(0)+(cursor.isLast() ? "" : separator);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return regs;
	}

	//execute query and return results as type specified
	public<T> List<T>  queryColumn(Class<T> clase, String query) {
		getDb();
		Cursor cursor = db.rawQuery(query, null);
		List<T> datos = new ArrayList<T>();
		if (cursor.moveToFirst()) {
			do {
				// Only Integer, Long and String are read with matching getters; any other type
				// receives a String, so the cast fails.
				datos.add(clase.cast(clase.isAssignableFrom(Integer.class) ? cursor.getInt(0) :
					clase.isAssignableFrom(Long.class) ? cursor.getLong(0) :
						cursor.getString(0)));;
			} while (cursor.moveToNext());
		}
		cursor.close();
		return datos;

	}
	/**
	 * Does nothing, so the shared static db stays open for later calls.
	 */
	@Override
	public void close() {
	}
	/**
	 * Create tables and load their initial data from res/raw
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		if (created) return;
		// Each registered table is created and seeded from its raw resources with every row
		// inserted. A JSON error is logged and the next table continues.
		for (SyncTable t : syncTables) {
			try {
				createTable(db, t.table, true,true,"",true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase arg0, int arg1, int arg2) {}

	
	
	/**
	 * Describes one table to create, seed and sync. An empty modifiedColumn means full replacement
	 * on each sync; an empty url means the Config WS_ field is used; an empty idColumn means the
	 * naming rule in useIdPrefix applies.
	 */
	public static class SyncTable{
		public SyncTable(Tabla table,String modColumn,String url,String field,Boolean enabled){
			this.table=table;
			this.modifiedColumn=modColumn;
			this.url=url;
			this.enabled=enabled;
			excludedColumns=null;
		}
		public SyncTable(Tabla table,String modColumn,String url,String field,Boolean enabled,String idColumn){
			this.table=table;
			this.modifiedColumn=modColumn;
			this.url=url;
			this.enabled=enabled;
			excludedColumns=null;
			this.idColumn=idColumn;
		}
		//table record type
		public Tabla table;
		
		//modified column for sync insert data
		public String modifiedColumn;
		//remote Url
		public String url;
		
		//ignore column
		public List<String> excludedColumns;
		
		//sync enabled
		public Boolean enabled;
		
		//sync with Transaction
		public Boolean useTransaction=true;
		
		//especific idColumn
		public String idColumn="";
	}

}

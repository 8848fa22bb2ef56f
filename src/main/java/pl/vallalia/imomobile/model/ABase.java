/*
 * Base for local models, giving them reflective access to their own fields and a save hook. The
 * constructor records the concrete class's full name. getFieldNames collects the values of that
 * class's public COL_ constants, getByName reads a declared field of this instance as a string,
 * and getJSONObject combines the two into a JSON object. save without arguments fetches the shared
 * database and hands it to the subclass's save.
 */
package pl.vallalia.imomobile.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONObject;

import pl.vallalia.imomobile.Db;
import pl.vallalia.imomobile.Logger;

/**
 * Base model. Its reflective helpers look up the concrete subclass by name, so subclasses must
 * live in pl.vallalia.imomobile.model.
 */
abstract public class ABase {
    static String TAG = ABase.class.getSimpleName();
    /**
     * Add new or update form.
     */
    protected boolean isNew = true;

    protected Context context;

    protected String className;

    public ABase(Context context) {
        this.context = context;
        className = "pl.vallalia.imomobile.model." + getClass().getSimpleName();
    }

    /**
     * Check if is new item.
     *
     * @return true if the item is new.
     */
    final public boolean isNew() {
        return this.isNew;
    }

    /**
     * Set item is new or set is updated.
     *
     * @param isNew
     */
    public void setIsNew(boolean isNew) {
        this.isNew = isNew;
    }

    /**
     * Get model field by name.
     */
    public String getByName(String fieldName) throws IllegalArgumentException
    {
        try {
            Class theClass = Class.forName(className);
            Field f = theClass.getDeclaredField(fieldName);
            // setAccessible lets private fields of the subclass be read.
            f.setAccessible(true);
            // String.valueOf turns a null field into the text null, which getJSONObject then
            // filters out.
            return String.valueOf(f.get(this));
        } catch (ClassNotFoundException e) {
            Logger.log(Level.SEVERE, TAG, e);
            // Every reflection failure is logged and rethrown as IllegalArgumentException, so
            // callers handle one type.
            throw new IllegalArgumentException(e);
        } catch (IllegalAccessException e) {
            Logger.log(Level.SEVERE, TAG, e);
            throw new IllegalArgumentException(e);
        } catch (IllegalArgumentException e) {
            Logger.log(Level.SEVERE, TAG, e);
            throw new IllegalArgumentException(e);
        } catch (NoSuchFieldException e) {
            Logger.log(Level.SEVERE, TAG, e);
            throw new IllegalArgumentException(e);
        }
    }

    public List<String> getFieldNames() {
        List<String> table = new ArrayList<>();
        try {
            Class theClass = Class.forName(className);
            // getFields returns only public fields, static ones included, so the COL_ constants
            // are found and their values, the column names, are collected in no guaranteed order;
            // History yields id, type and record_id.
            Field[] fields = theClass.getFields();

            for(Field f : fields) {
                if (f.getName().startsWith("COL_"))
                    table.add(String.valueOf(f.get(this)));
            }
        } catch (ClassNotFoundException e) {
            // On a reflection error the names gathered so far are returned, possibly none.
            Logger.log(Level.SEVERE, TAG, e);
        } catch (IllegalAccessException e) {
            Logger.log(Level.SEVERE, TAG, e);
        } catch (IllegalArgumentException e) {
            Logger.log(Level.SEVERE, TAG, e);
        }

        return table;
    }

    public JSONObject getJSONObject(boolean isNew) throws Exception {
        JSONObject object = new JSONObject();

        List<String> columns = getFieldNames();

        for (String column : columns) {
            String value = getByName(column);
            // A column is added only when isNew is false and its value is not the text null.
            if (!isNew && !value.equals("null")) {
                object.put(column, value);
            }
        }

        return object;
    }

    public void save() {
        SQLiteDatabase db = Db.getInstance(context).getConnection();
        save(db);
    }

    public abstract void save(SQLiteDatabase db);
}

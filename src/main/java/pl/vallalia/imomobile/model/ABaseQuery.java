/*
 * Gives each query class the table name of its model class.
 */
package pl.vallalia.imomobile.model;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.logging.Level;

import pl.vallalia.imomobile.Logger;

abstract public class ABaseQuery {
    static String TAG = ABaseQuery.class.getSimpleName();

    protected Context context;

    protected String TABLE_NAME;

    protected ABaseQuery() {
        try {
            // The model is found by deleting Query from the simple name; for example, HistoryQuery
            // reads History.TABLE_NAME, which is histories.
            String className = this.getClass().getSimpleName().replaceAll("Query", "");
            Class theClass = Class.forName("pl.vallalia.imomobile.model." + className);
            Field f = theClass.getField("TABLE_NAME");
            f.setAccessible(true);
            // TABLE_NAME is static on the model, so the instance passed to get is ignored.
            TABLE_NAME = String.valueOf(f.get(this));
        } catch (ClassNotFoundException e) {
            // Any failure is logged and TABLE_NAME stays null.
            Logger.log(Level.ALL, TAG, e);
        } catch (IllegalAccessException e) {
            Logger.log(Level.ALL, TAG, e);
        } catch (IllegalArgumentException e) {
            Logger.log(Level.ALL, TAG, e);
        } catch (NoSuchFieldException e) {
            Logger.log(Level.ALL, TAG, e);
        }
    }
}

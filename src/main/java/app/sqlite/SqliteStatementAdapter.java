/*
 * Adds the execute and single-value query calls of SupportSQLiteStatement to the binding adapter.
 * It keeps a typed reference to the same SQLiteStatement given to the superclass, so binding,
 * executing and close() all act on one compiled statement.
 */
package app.sqlite;

import android.database.sqlite.SQLiteStatement;

import androidx.sqlite.db.SupportSQLiteStatement;

class SqliteStatementAdapter extends SqliteProgramAdapter implements SupportSQLiteStatement {
    private final SQLiteStatement statement;

    SqliteStatementAdapter(SQLiteStatement statement) {
        super(statement);
        this.statement = statement;
    }

    @Override
    public void execute() {
        statement.execute();
    }

    @Override
    public int executeUpdateDelete() {
        // Returns the number of rows changed.
        return statement.executeUpdateDelete();
    }

    @Override
    public long executeInsert() {
        // Returns the new row ID, or -1 if the insert failed.
        return statement.executeInsert();
    }

    @Override
    public long simpleQueryForLong() {
        return statement.simpleQueryForLong();
    }

    @Override
    public String simpleQueryForString() {
        return statement.simpleQueryForString();
    }
}

package app.sqlite;

import android.database.sqlite.SQLiteStatement;

import db.Statement;

/**
 * Keeps its own typed reference because the parent stores only SQLiteProgram, which lacks the
 * execute methods.
 */
class SqliteStatementAdapter extends SqliteProgramAdapter implements Statement {
    private final SQLiteStatement statement;

    SqliteStatementAdapter(SQLiteStatement statement) {
        super(statement);
        this.statement = statement;
    }

    @Override
    public int executeUpdateDelete() {
        return statement.executeUpdateDelete();
    }

    @Override
    public long executeInsert() {
        return statement.executeInsert();
    }
}

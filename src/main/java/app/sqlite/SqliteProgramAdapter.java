/*
 * Lets code written against the androidx SupportSQLiteProgram interface drive a framework
 * SQLiteProgram; SqliteStatementAdapter builds its execute calls on top of it. close() closes the
 * wrapped program itself.
 */
package app.sqlite;

import android.database.sqlite.SQLiteProgram;

import androidx.sqlite.db.SupportSQLiteProgram;

/**
 * Forwards each SupportSQLiteProgram call unchanged to the wrapped SQLiteProgram; indexes pass through as
 * given, so they follow SQLite's 1-based bind positions.
 */
class SqliteProgramAdapter implements SupportSQLiteProgram {
    private final SQLiteProgram program;

    SqliteProgramAdapter(SQLiteProgram program) {
        this.program = program;
    }

    @Override
    public void bindNull(int index) {
        program.bindNull(index);
    }

    @Override
    public void bindLong(int index, long value) {
        program.bindLong(index, value);
    }

    @Override
    public void bindBlob(int index, byte[] value) {
        program.bindBlob(index, value);
    }

    @Override
    public void bindString(int index, String value) {
        program.bindString(index, value);
    }

    @Override
    public void bindDouble(int index, double value) {
        program.bindDouble(index, value);
    }

    @Override
    public void clearBindings() {
        // Unset bindings are treated as NULL by SQLiteProgram, so every parameter reads as NULL
        // until it is bound again.
        program.clearBindings();
    }

    @Override
    public void close() {
        program.close();
    }
}

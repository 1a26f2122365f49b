/*
 * Reads SQL scripts from the app's assets and applies or inspects them. parseSQLFileFromAssets
 * joins a script's non-blank lines and splits the result on semicolons into statements.
 * executeSchema runs the statements in file order against either a platform SQLite database or a
 * SQLCipher one, and printSchema prints them. getCreateOrDeleteQuery picks out the create or drop
 * statement for a single table. executeSchema and printSchema always read from the sql asset
 * directory.
 */
package com.tortalia.droid.storage;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class SqlFileParser {

    public static void executeSchema(final SQLiteDatabase database, String schemaFileName, Context context) {
        List<String> parsedSQLStatements = parseSQLFileFromAssets("sql", schemaFileName, context);
        for (String sqlString : parsedSQLStatements) {
            // No transaction is opened here, so if execSQL throws SQLException the earlier
            // statements stay applied unless the caller has started a transaction.
            database.execSQL(sqlString);
        }
    }

    public static void executeSchema(final net.sqlcipher.database.SQLiteDatabase database, String schemaFileName, Context context) {
        List<String> parsedSQLStatements = parseSQLFileFromAssets("sql", schemaFileName, context);
        for (String sqlString : parsedSQLStatements) {
            database.rawExecSQL(sqlString);
        }
    }

    public static void printSchema(String schemaFileName, Context context) {
        List<String> parsedSQLStatements = parseSQLFileFromAssets("sql", schemaFileName, context);
        for (String sqlString : parsedSQLStatements) {
            // trim strips whitespace left between statements by the split.
            System.out.println("from " + schemaFileName + " -> " + sqlString.trim());
        }
    }

    public static List<String> parseSQLFileFromAssets(final String dirRoute, final String fileName, Context context) {

        List<String> lines = new ArrayList<String>();

        AssetManager assetManager = context.getAssets();

        // To load text file
        InputStream input = null;

        try {
            // A route of "sql" with "schema.sql" gives "sql/schema.sql"; a route that already ends
            // in a slash, such as "sql/", gets no second slash.
            String filePath = (dirRoute==null || dirRoute.endsWith("/")) ? dirRoute + fileName : dirRoute + "/" + fileName;
            input = assetManager.open(filePath);

            InputStreamReader isr = new InputStreamReader(input);
            BufferedReader reader = new BufferedReader(isr);

            StringBuilder buffer = new StringBuilder();
            String line;

            while ((line = reader.readLine()) != null) {
                // Non-blank lines are appended with no separator, so the script must keep
                // whitespace between tokens across line breaks, and it must use ';' only as a
                // statement terminator because every ';' splits.
                if (line.trim().length() > 0)
                    buffer.append(line);
            }

            // split drops trailing empty strings, so "A;B;" yields [A, B] with no empty last
            // statement.
            String[] lineSplit = buffer.toString().split(";");

            // Arrays.asList returns a fixed-size list; if the asset cannot be opened or read, the
            // empty ArrayList created above is returned.
            lines = Arrays.asList(lineSplit);
        } catch (IOException e) {
            e.printStackTrace();

        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return lines;
    }


    public static String getCreateOrDeleteQuery(final String dirRoute, final String fileName, Context context, String tableName, char mode) {

        String queryString = null;

        String mainToken;
        // An unsupported mode throws before the asset is read.
        if (mode=='c' || mode=='C') {
            mainToken = "create ";
        } else if (mode=='d' || mode=='D') {
            mainToken = "drop ";
        } else {
            throw new IllegalArgumentException("Unsupported Fetch type "+mode+" valid values c/C/d/D");
        }

        List<String> parsedSQLStatements = parseSQLFileFromAssets(dirRoute, fileName, context);
        for (String sqlString : parsedSQLStatements) {
            // Statements are lowercased with Locale.ROOT and trimmed before matching, so the
            // script's case does not matter, but tableName must be lower case, and the returned
            // query is the lowercased text.
            sqlString = sqlString.toLowerCase(Locale.ROOT).trim();
            // contains matches substrings, so tableName users also matches a statement for
            // users_log; the first matching statement in file order wins, and "create table if not
            // exists users (...)" is found by this first branch.
            if (sqlString.contains(mainToken + "table if not exists " + tableName)
                    || sqlString.contains(mainToken + "table if exists " + tableName)) {
                queryString = sqlString;
                break;
            } else if (sqlString.contains(mainToken + "table " + tableName)) {
                queryString = sqlString;
                break;
            }
        }
        // Null when no statement matches the table and mode.
        return queryString;
    }
}

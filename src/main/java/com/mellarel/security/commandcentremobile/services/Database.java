/*
 * Defines the SQL access used by the services: queries return a Cursor, updates take bound
 * arguments, and inTransaction hands its body a Transaction whose flag is set by commit() and read
 * through shouldCommit().
 */
package com.mellarel.security.commandcentremobile.services;

import android.database.Cursor;

import rx.functions.Action1;

public interface Database {

   class Transaction {

      boolean m_shouldCommit;

      public boolean shouldCommit() {
         return m_shouldCommit;
      }
      public void commit() {
         m_shouldCommit = true;
      }
   }

   void inTransaction(Action1<Database.Transaction> body);
   Cursor executeQuery(String sql, String... bindArgs);
   void executeUpdate(String sql, Object... args);
}

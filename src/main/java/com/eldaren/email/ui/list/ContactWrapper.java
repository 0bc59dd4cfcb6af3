/*
 * Holds one adapter row: the account id used as row id, a title line and a subtitle line, plus its
 * owning adapter.
 */
package com.eldaren.email.ui.list;

class ContactWrapper {
  final ContactAdapter adapter;
  public long accountId;
  public String title;
  public String subtitle;

  public ContactWrapper(ContactAdapter adapter, long accountId, String title,
      String subtitle) {
    this.adapter = adapter;
    this.accountId = accountId;
    this.title = title;
    this.subtitle = subtitle;
  }
}

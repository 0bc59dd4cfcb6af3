/*
 * Supplies the dropdown rows for an address autocomplete field. An AddressFilter builds those rows
 * from account lookups, from remote search results cached in contacts, and from the base filter's
 * own matches. A RecipientSearcher delivers remote results through its listener. A batch is kept
 * only if the field's current text still starts with its query; it is then stored in contacts, and
 * the filter runs again on the current text. While state is non-null, one extra footer row follows
 * the entries and carries the load state; tapping it repeats the search.
 */
package com.eldaren.email.ui.writer.recipient;

import android.content.Context;
import android.text.TextUtils;
import android.text.util.Rfc822Token;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.ModelFactory;
import com.eldaren.email.sync.model.Tag;
import com.eldaren.email.sync.session.ServerConfig;
import com.eldaren.email.contact.ContactNames;
import com.eldaren.email.mailutil.AccountLookup;
import com.eldaren.email.widget.AddressAutoCompleteFilter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

abstract class RecipientAdapter extends BaseAdapter implements Filterable {
  /**
   * Runs remote searches for the chosen account. Its listener below feeds each batch back into
   * contacts.
   */
  private RecipientSearcher lookup;
  private Filter filter;
  /**
   * Null means there is no footer row. When set, getCount adds one row at the end for it.
   */
  private LoadStateHolder state;
  private final Context context;
  /**
   * Rows last published by the filter. An empty query publishes nothing, so the previous list
   * stays in place.
   */
  private List<Recipient> entries;
  /**
   * Gives the field's current text. It is used to drop stale search results and as the filter
   * constraint.
   */
  private TextSource textSource;
  /**
   * Read by performFiltering, which Filter runs on a worker thread. Each update assigns a new list
   * instead of changing the old one, so a reader's snapshot never shifts under it.
   */
  private volatile List<Tag> contacts;
  
  interface TextSource {
    CharSequence getText();
  }

  RecipientAdapter(Context context, TextSource textSource) {
    this.context = context;
    this.textSource = textSource;
    this.lookup = new RecipientSearcher(new RecipientSearcher.SearchListener() {
      @Override
      public void onResults(String query, List<ServerConfig> addresses, int type, boolean last, boolean finished) {
        // Results for a query the user has typed past or deleted are ignored. For example, query
        // "ann" is kept while the text is "anna" but dropped once it reads "bob".
        CharSequence text = RecipientAdapter.this.textSource.getText();
        if (text == null || !text.toString().startsWith(query)) {
          return;
        }
        
        List<Tag> results = new ArrayList<Tag>();
        if (addresses != null) {
          for (ServerConfig info : addresses) {
            results.add(ModelFactory.getInstance().createTag(info));
          }
        }

        // Type 0 replaces the cache; any other type appends to it. An empty batch leaves both the
        // cache and the rows untouched.
        if (results.size() > 0) {
          if (type == 0) {
            contacts = results;
          } else if (contacts != null) {
            List<Tag> merged = new ArrayList<Tag>(contacts);
            merged.addAll(results);
            contacts = merged;
          } else {
            contacts = results;
          }
          refreshFilter();
        }

        // On the last batch, finished keeps the footer in IDLE state, where a tap can search
        // again; otherwise the footer row is removed.
        if (last) {
          if (finished) {
            setLoadState(LoadStateHolder.State.IDLE);
          } else {
            notifyDataChanged();
          }
        }

      }
      
      @Override
      public void onNoResults() {
        // Shows the footer in error state; its click handler retries through searchAgain.
        setLoadState(LoadStateHolder.State.ERROR);
      }

      @Override
      public void onCacheHit(boolean limit) {
        if (limit) {
          setLoadState(LoadStateHolder.State.IDLE);
        } else {
          notifyDataChanged();
        }
      }
    });
  }

  /**
   * Creates the holder lazily so the footer row appears, then redraws the list.
   */
  private void setLoadState(LoadStateHolder.State state) {
    if (this.state == null) {
      this.state = new LoadStateHolder();
    }
    this.state.setState(state);
    notifyDataSetChanged();
  }

  /**
   * Nulling state removes the footer row, so getCount falls back to the entry count.
   */
  private void notifyDataChanged() {
    this.state = null;
    notifyDataSetChanged();
  }

  /**
   * Switching accounts drops the footer and the cached remote results, then refilters so only
   * local matches remain.
   */
  void setSearchAccount(Folder.RemoteFolder account) {
    lookup.setSession(account);
    notifyDataChanged();
    contacts = null;
    refreshFilter();
  }

  /**
   * Does nothing until an account is set. Otherwise the loading footer is shown before the search
   * starts.
   */
  void lookupText(String texts) {
    if (lookup.hasSession()) {
      setLoadState(LoadStateHolder.State.LOADING);
      lookup.startSearch(texts);
    }
  }

  protected int getItemLayoutId() {
    return R.layout.chips_recipient_dropdown_item;
  }

  protected int getTitleViewId() {
    return android.R.id.title;
  }

  protected int getTextViewId() {
    return android.R.id.text1;
  }

  protected int getClearViewId() {
    return R.id.ic_clear_entry;
  }

  @Override
  public Filter getFilter() {
    if (filter == null) {
      filter = new AddressFilter();
    }

    return filter;
  }
  
  /**
   * Counts address rows only, never the footer. The editor's commitInput relies on this to decide
   * whether to take the first suggestion.
   */
  int getEntryCount() {
    List<Recipient> addresses = getEntries();
    return addresses != null ? addresses.size() : 0;
  }

  @Override
  public int getCount() {
    int count = getEntryCount();
    // Example: 3 entries plus a footer give 4 rows, with the footer at position 3.
    return state != null ? count + 1 : count;
  }

  @Override
  public Object getItem(int position) {
    // Only the state position returns the LoadStateHolder; every other position is a Recipient
    // from entries.
    return position == getStatePosition() ? state : getEntries().get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public int getViewTypeCount() {
    // Type 0 is an entry row and type 1 is the footer, so a recycled view is only handed back to
    // the same kind of row.
    return 2;
  }

  @Override
  public int getItemViewType(int position) {
    return position == getStatePosition() ? 1 : 0;
  }

  @Override
  public boolean isEnabled(int position) {
    // The footer cannot be picked as a suggestion; it reacts only to its own click listener.
    return position != getStatePosition();
  }

  private List<Recipient> getEntries() {
    return entries;
  }
  
  private int getStatePosition() {
    // Equals the entry count when a footer exists; otherwise -1, which no position matches.
    return state == null ? -1 : getCount() - 1;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    return getItemViewType(position) == 1
        ? getFooterView(convertView)
            : getEntryView(position, convertView, parent);
  }

  private View getEntryView(int position, View convertView, ViewGroup parent) {
    Recipient recipient = getEntries().get(position);
    String name = recipient.getName();
    String addr = recipient.getAddress();
    // An empty name, or one equal to the address, puts the address in the title line.
    if (TextUtils.isEmpty(name) || TextUtils.equals(name, addr)) {
      name = addr;
    }

    final View view;
    final TextView text1;
    final TextView text2;
    if (convertView == null) {
      view = LayoutInflater.from(context).inflate(getItemLayoutId(), parent, false);
      text1 = (TextView) view.findViewById(getTitleViewId());
      text2 = (TextView) view.findViewById(getTextViewId());
    } else {
      view = convertView;
      text1 = (TextView) view.findViewById(getTitleViewId());
      text2 = (TextView) view.findViewById(getTextViewId());
    }
    
    text1.setText(name);
    // Both lines are set on every call because a recycled view may still hold the previous row's
    // text.
    if (!TextUtils.isEmpty(addr)) {
      text2.setText(addr);
    } else {
      text2.setText(null);
    }

    text1.setVisibility(View.VISIBLE);
    text2.setVisibility(View.VISIBLE);

    // The clear icon is optional in the layout; when present it is always hidden in suggestion
    // rows.
    ImageView clear = (ImageView) view.findViewById(getClearViewId());
    if (clear != null) {
      clear.setVisibility(View.GONE);
      clear.setOnClickListener(null);
    }
    return view;
  }
  
  private View getFooterView(View view) {
    DropdownFooter footer;
    if (view != null) {
      // Views recycled for type 1 are always footers, so this cast holds.
      footer = (DropdownFooter) view;
    } else {
      footer = new DropdownFooter(context);
    }

    footer.setState(state);
    // Tapping the footer shows the loading state and repeats the last search.
    footer.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        setLoadState(LoadStateHolder.State.LOADING);
        lookup.searchAgain();
      }
    });
    return footer;
  }
  
  private void refreshFilter() {
    // Re-runs the filter on the current text so that newly cached contacts merge into the rows.
    getFilter().filter(textSource.getText());
  }

  /**
   * Builds rows in order: account lookup hits, then cached contacts matching the query, then the
   * base filter's matches. The last two steps skip addresses already listed, compared
   * case-insensitively.
   */
  class AddressFilter extends AddressAutoCompleteFilter {
    /**
     * Lookup hits whose address matches this pattern anywhere are left out.
     */
    private final Pattern noReplyPattern;
    private ItemMatcher<Recipient> matcher = new ItemMatcher<Recipient>() {
      @Override
      public boolean matches(Recipient recipient, String address) {
        return recipient.getAddress().equalsIgnoreCase(address);
      }
    };

    AddressFilter() {
      super(context);
      this.noReplyPattern = Pattern.compile(
          context.getResources().getString(R.string.no_reply));
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
      // Blank or null text gives results with null values, which publishResults ignores.
      String query = constraint != null ? constraint.toString().trim() : null;
      FilterResults result;
      if (TextUtils.isEmpty(query)) {
        result = new FilterResults();
      } else {
        List<Tag> galEntries = searchTags(query);
        List<Recipient> recipientList = new ArrayList<Recipient>();
        for (Tag tag : galEntries) {
          if (!isNoReply(tag.getKey())) {
            addEntry(ContactNames.resolveDisplayName(tag), tag.getKey(), recipientList);
          }
        }

        List<Tag> cached = contacts;
        if (cached != null) {
          for (Tag tag : cached) {
            if (tag.matches(query) && !anyMatch(recipientList, tag.getKey(), matcher)) {
              addTag(tag, recipientList);
            }
          }
        }
        
        // The base filter's values are read as a list of strings. Each new string becomes a row
        // that uses it as both name and address.
        result = super.performFiltering(query);
        @SuppressWarnings("unchecked")
        List<String> checked = (List<String>) result.values;
        for (String item : checked) {
          if (!anyMatch(recipientList, item, matcher)) {
            addEntry(item, item, recipientList);
          }
        }

        // The string list is swapped for the Recipient rows before publishing.
        result.values = recipientList;
        result.count = recipientList.size();
      }

      return result;
    }

    private boolean isNoReply(String address) {
      return noReplyPattern.matcher(address).find();
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
      if (results.values != null) {
        // Runs on the UI thread; the list is replaced and observers notified together.
        entries = (List<Recipient>) results.values;
        notifyDataSetChanged();
      }
    }

    @Override
    public CharSequence convertResultToString(Object result) {
      String recipientString = "";
      if (result instanceof Recipient) {
        Recipient address = (Recipient) result;
        String name = address.getName();
        String addr = address.getAddress();
        if (TextUtils.isEmpty(name) || TextUtils.equals(name, addr)) {
          recipientString = addr;
        } else {
          Rfc822Token token = new Rfc822Token(name, addr, null);
          recipientString = token.toString();
        }
      }

      return recipientString;
    }
    
    /**
     * Account matches come back in reverse of Tag's natural order, because the comparator swaps
     * its arguments.
     */
    private List<Tag> searchTags(CharSequence constraint) {
      long start = System.currentTimeMillis();
      List<Tag> tags = AccountLookup.searchAccounts(constraint, new Comparator() {
        @Override
        public int compare(Object lhs, Object rhs) {
          return compareTags((Tag) lhs, (Tag) rhs);
        }
        
        public int compareTags(Tag lhs, Tag rhs) {
          return rhs.compareTo(lhs);
        }
      });
      long end = System.currentTimeMillis();
      return tags;
    }
    
    /**
     * The entry's display text is the first non-empty value among the display name, name and
     * nickname, and otherwise the address itself.
     */
    private void addTag(Tag tag, List<Recipient> recipientList) {
      // The display falls back from getColor to getName, then getTitle, then the address.
      String display = tag.getDisplayName();
      String address = tag.getKey();
      if (TextUtils.isEmpty(display)) {
        display = tag.getName();
      }
      
      if (TextUtils.isEmpty(display)) {
        display = tag.getNickName();
      }
      
      if (TextUtils.isEmpty(display)) {
        display = address;
      }
      
      addEntry(display, address, recipientList);
    }

    private void addEntry(String display, String sendTo, List<Recipient> entries) {
      entries.add(new Recipient(display, sendTo));
    }
  }
}

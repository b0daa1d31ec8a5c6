/*
 * Shows business customer accounts in a list with a search box and returns the tapped account to
 * the caller. onCreate starts the request through ZensaTroClient and shows the spinner.
 * setAccounts receives the result, sorts it, puts the all-customers entry first and refreshes the
 * list. Typing runs NameFilter, whose result replaces filtered, and the adapter shows filtered
 * once it is set, or the full accounts list before that. A tap stores the account and finishes,
 * and finish puts the account into the result as a bundle.
 */
package com.zensatro;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zensatro.data.Account;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class SelectAccountActivity extends ListActivity implements ZensaTroClient.AccountsConsumer, AdapterView.OnItemClickListener {
    
    private static final String TAG = "ZensaTro.SelectAccountActivity";
    private static final boolean DEBUG = false;
    
    /**
     * Empty until setAccounts runs; it then holds the sorted accounts with the all-customers entry
     * first.
     */
    ArrayList<Account> accounts = new ArrayList<Account>();
    NameFilter nameFilter = new NameFilter();
    EditText filterText;
    ProgressBar spinner;
    
    Account selected;
    AccountAdapter accountAdapter;
    LayoutInflater inflater;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        setContentView(R.layout.select_account);
        
        filterText = (EditText)findViewById(R.id.search_box);
        filterText.addTextChangedListener(filterTextWatcher);
        
        spinner = (ProgressBar)findViewById(R.id.spinner);
        spinner.setVisibility(View.VISIBLE);
        
        ListView lv = (ListView)findViewById(android.R.id.list);
        lv.setOnItemClickListener(this);
        
        accountAdapter = new AccountAdapter();
        setListAdapter(accountAdapter);
        
        ZensaTroClient.requestBusinessCustomers(this);
    }
    
    /**
     * Returns the launching intent with RESULT_OK. Leaving without a tap still gives RESULT_OK,
     * just without the account extra.
     */
    @Override
    public void finish(){
        Intent intent = getIntent();
        if(selected != null) intent.putExtra("account", selected.asBundle());
        setResult(RESULT_OK, intent);
        super.finish();
    }
    
    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Pairs with the addTextChangedListener call in onCreate.
        filterText.removeTextChangedListener(filterTextWatcher);
    }
    
    @Override
    public void setAccounts(Account[] accounts) {
        spinner.setVisibility(View.INVISIBLE);
        // Sorting ignores case, so Bob, alice and Carl come out as alice, Bob, Carl. The
        // all-customers entry is inserted after the sort so it stays first.
        ArrayList<Account> sortedAccounts = new ArrayList<Account>(Arrays.asList(accounts));
        Collections.sort(sortedAccounts, new Comparator<Account>() {
            @Override
            public int compare(Account o1, Account o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });
        sortedAccounts.add(0, Account.ALL_CUSTOMERS);
        this.accounts = sortedAccounts;
        accountAdapter.notifyDataSetChanged();
        // text typed before the accounts arrived filters them now
        nameFilter.filter(filterText.getText());
    }
    
    /**
     * Filter runs performFiltering off the main thread and publishResults on it, so the adapter's
     * list is only swapped on the main thread.
     */
    private class NameFilter extends Filter {
        
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            filtered = (ArrayList<Account>)results.values;
            accountAdapter.notifyDataSetChanged();
        }
        
        @Override
        protected FilterResults performFiltering(CharSequence filter) {
            FilterResults results = new FilterResults();
            // A non-empty query keeps accounts whose lower-cased name contains the lower-cased
            // query, so ann matches Joanne. An empty query returns the accounts list itself rather
            // than a copy. The all-customers entry stays only if its name matches.
            if(filter != null && filter.toString().length() > 0){
                ArrayList<Account> filteredAccounts = new ArrayList<Account>();
                String lowerFilter = filter.toString().toLowerCase();
                for(Iterator<Account> i = accounts.iterator();i.hasNext();){
                    Account account = i.next();
                    String name = account.getName().toLowerCase();
                    if(name.contains(lowerFilter))
                        filteredAccounts.add(account);
                }
                results.values = filteredAccounts;
                results.count  = filteredAccounts.size();
            } else {
                results.values = accounts;
                results.count = accounts.size();
            }
            return results;
        }
    }
    
    private TextWatcher filterTextWatcher = new TextWatcher(){

        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start,
                int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start,
                int before, int count) {
            nameFilter.filter(s);
        }
    };
    
    /**
     * Null until the first filter result is published; after that it holds the latest result,
     * which the adapter uses in place of accounts.
     */
    ArrayList<Account> filtered;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes the list currently shown, so a tap in a filtered view picks from the
        // filtered list.
        selected = (Account)accountAdapter.getItem(position);
        finish();
    }
    
    private class AccountAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            int count = 0;
            ArrayList<Account> accounts = getItems();
            if( accounts != null )
                count = accounts.size();
            return count;
        }

        @Override
        public Object getItem(int position) {
            ArrayList<Account> accounts = getItems();
            return accounts.get(position);
        }
        
        private final ArrayList<Account> getItems(){
            return (filtered == null) ? accounts : filtered;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;
            // Rows are recycled. A new row stores its two text views in a ViewHolder tag, and a
            // reused row reads them back instead of looking them up again.
            if( view == null ){
                view = inflater.inflate(R.layout.account_list_item, null);
                holder = new ViewHolder();
                holder.name = (TextView) view.findViewById(R.id.accountName);
                holder.email = (TextView) view.findViewById(R.id.accountEmail);
                view.setTag(holder);
            } else {
                holder = (ViewHolder)view.getTag();
            }
            Account account = (Account) getItem(position);
            holder.name.setText(account.getName());
            holder.email.setText(account.getUser().getEmail());
            return view;
        }
    }

    static class ViewHolder {
        TextView name;
        TextView email;
    }
}

/*
 * A ListView that builds and installs its own adapter over a Service array and shows each
 * service's toString in a plain TextView row. setServices replaces the array and notifies the
 * adapter so the list redraws.
 */
package com.zensatro;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zensatro.data.Service;

public class ServicesListView extends ListView {
    
    private static final boolean DEBUG = false;
    private static final String  TAG   = "ZensaTro.ServiceListView";


    private ServiceAdapter serviceAdapter;
    /**
     * Starts as an empty array, so the list has no rows before setServices; a null set later also
     * gives zero rows through getCount.
     */
    Service[] services = new Service[0];
    
    LayoutInflater inflater;

    public ServicesListView(Context context) {
        super(context);
        setupAdapter();
    }

    public ServicesListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupAdapter();
    }
    
    private void setupAdapter(){
        serviceAdapter = new ServiceAdapter();
        setAdapter(serviceAdapter);
    }
    
    public void setServices(Service[] services){
        this.services = services;
        serviceAdapter.notifyDataSetChanged();
    }

    public void selectService(View v){
        TextView text = (TextView)getSelectedView();
        if( text != null ){
            String str = text.getText().toString(); 
        }
    }
    
    public Service getService(int position){
        // There is no range check, so a position outside the array throws
        // ArrayIndexOutOfBoundsException.
        return services[position];
    }
    
    public void cancelService(View v) {
        
    }
    
    public class ServiceAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return services == null ? 0 : services.length;
        }

        @Override
        public Object getItem(int position) {
            return services[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as it is, since every row this adapter creates is a
            // TextView.
            TextView view = (TextView)convertView;
            if( view == null ){
                view = new TextView(getContext());
            }
            Service service = services[position];
            view.setText(service.toString());
            return view;
        }
        
    }
}

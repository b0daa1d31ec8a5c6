/*
 * Shows an appointment array as a list through its own adapter, where setAppointments swaps the
 * array and refreshes the rows. Customer details appear only when ZensaTroClient.isVendor() is
 * true. A row shows its date header only when its date differs from the row above, so callers
 * should pass appointments sorted by date. The click listener is not set on the list itself but
 * stored and attached to each row view when that row is inflated.
 */
package com.zensatro;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zensatro.data.Appointment;
import com.zensatro.data.Customer;
import com.zensatro.widget.BubbleView;

public class AppointmentListView extends ListView {
    private static final String TAG = "ZensaTro.AppointmentListView";
    private static final boolean DEBUG = false;
	
	/**
	 * Caches a row's child views so findViewById runs once per inflated row; the appointment field
	 * lets code holding a row view reach its appointment through getTag.
	 */
	static class ViewHolder {
		Appointment appointment;
		TextView name;
		TextView date;
		TextView time;
		TextView customerName;
        TextView customerAddress;
        TextView customerPhone;
        TextView customerEmail;
	}
	
	public class AppointmentAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// A null array yields zero rows, so getItem and getView are never asked for a position
			// in it.
			return appointments == null ? 0 : appointments.length;
	    }

	    @Override
		public Object getItem(int position) {
	        return appointments[position];
	    }

	    @Override
		public long getItemId(int position) {
	        // The position doubles as the id, so ids are not stable across calls to
	        // setAppointments.
	        return position;
	    }

	    @Override
		public View getView(int position, View convertView, ViewGroup parent) {
	        ViewHolder holder;
	        // Inflate and look up views only for new rows; recycled rows reuse the holder stored
	        // in their tag.
	        if (convertView == null) {
	            convertView = inflater.inflate(R.layout.appointment_list_item, null);
	            
	            holder = new ViewHolder();
	            holder.name = (TextView) convertView.findViewById(R.id.appointmentTitle);
	            // The time is written to the appointmentDate view and the date to groupLabel,
	            // which serves as the per-day header.
	            holder.time = (TextView) convertView.findViewById(R.id.appointmentDate);
	            holder.date = (TextView) convertView.findViewById(R.id.groupLabel);
	            holder.customerName = (TextView) convertView.findViewById(R.id.customerName);
	            holder.customerAddress = (TextView) convertView.findViewById(R.id.customerAddress);
	            holder.customerPhone = (TextView) convertView.findViewById(R.id.customerPhone);
	            holder.customerEmail = (TextView) convertView.findViewById(R.id.customerEmail);
	            convertView.setTag(holder);
	            
	            // The listener is read only when a row is created, so setOnClickListener must be
	            // called before rows are inflated to reach every row.
	            convertView.setOnClickListener(onClickListener);
	        } else {
	            holder = (ViewHolder) convertView.getTag();
	        }

	        Appointment appointment = appointments[position];
	        holder.appointment = appointment;
	        holder.name.setText(appointment.getTitle());
	        holder.date.setText(appointment.getDate());
	        holder.time.setText(appointment.getTime());
	        
	        // Visibility is set in both branches because recycled rows keep the state they had for
	        // their previous appointment.
	        if (ZensaTroClient.isVendor()) {
	            holder.customerName.setVisibility(View.VISIBLE);
	            holder.customerAddress.setVisibility(View.VISIBLE);
	            holder.customerPhone.setVisibility(View.VISIBLE);
	            holder.customerEmail.setVisibility(View.VISIBLE);
	            
	            Customer customer = appointment.getCustomer();
	            if (customer != null) {
    	            holder.customerName.setText(customer.getFormattedName());
    	            holder.customerAddress.setText(customer.getFormattedAddress());
    	            holder.customerPhone.setText(customer.getFormattedPhone());
    	            holder.customerEmail.setText(customer.email);
	            } else {
	                // This probably shouldn't happen
                    holder.customerName.setText("");
                    holder.customerAddress.setText("");
                    holder.customerPhone.setText("");
                    holder.customerEmail.setText("");
	            }
	        } else {
                holder.customerName.setVisibility(View.GONE);
                holder.customerAddress.setVisibility(View.GONE);
	            holder.customerPhone.setVisibility(View.GONE);
                holder.customerEmail.setVisibility(View.GONE);
	        }
            // only show the date field if this is a different date
            if (position > 0) {
                Appointment previous = appointments[position - 1];
                if (previous.getDate().equals(appointment.getDate())) {
                    holder.date.setVisibility(View.GONE);
                } else {
                    holder.date.setVisibility(View.VISIBLE);
                }
            } else {
                holder.date.setVisibility(View.VISIBLE);
            }

	        return convertView;
	    }
	}

	LayoutInflater inflater;
	/**
	 * Starting with an empty array rather than null keeps getCount at zero before setAppointments
	 * runs.
	 */
	Appointment[] appointments = new Appointment[0];
	private AppointmentAdapter appointmentAdapter;
	BubbleView bubbleView;
	View.OnClickListener onClickListener;
	
	public AppointmentListView(Context context) {
		super(context);

	    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		appointmentAdapter = new AppointmentAdapter();
		setAdapter(appointmentAdapter);
	}
	
	public void setAppointments(Appointment[] appointments) {
		this.appointments = appointments;
		// The empty-state bubble shows only for a non-null empty array, with a bubble attached and
		// the list on screen; its text reports no appointments when online and offline status
		// otherwise.
		if (appointments != null && appointments.length == 0 && bubbleView != null && isShown()) {
            if (Application.isOnline()) {
                bubbleView.setText(R.string.no_appointments);
            } else {
                bubbleView.setText(R.string.offline);
            }
		    bubbleView.show();
		}
		appointmentAdapter.notifyDataSetChanged();
	}

    public void setBubbleView(BubbleView bubbleView) {
        this.bubbleView = bubbleView;
    }
    
    public Appointment getAppointment(int position) {
        return appointments[position];
    }
	
	@Override
	public void setOnClickListener(OnClickListener onClickListener) {
	    Log.d(TAG, "OnClickListener");
	    this.onClickListener = onClickListener;
	};	
}

package com.zensatro;

import android.content.Context;
import android.graphics.Color;
import android.util.MonthDisplayHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zensatro.data.Appointment;
import com.zensatro.widget.BubbleView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Displays a month view of appointments.
 */
public class AppointmentMonthView extends LinearLayout {
    private static final boolean DEBUG = false;
    private static final String TAG = "AppointmentMonthView";
	Appointment[] appointments = new Appointment[0];
	BubbleView bubbleView;

	private static final SimpleDateFormat CALENDAR_HEADER_DISPLAY_FORMAT = new SimpleDateFormat("MMMMM yyyy");
    private static final SimpleDateFormat CALENDAR_ITEMS_HEADER_DISPLAY_FORMAT = new SimpleDateFormat("MM/dd/yyyy");

	private Date selectedDate = null;
	private Date today = null;
	private MonthDisplayHelper monthDisplayHelper = null;

	private TextView monthTextView = null;
	private AppointmentAdapter appointmentAdapter = null;
	private ListView appointmentListView = null;
	
	/**
	 * Keys are local-midnight Dates of days with at least one appointment. Only containsKey is
	 * used, so the value does not matter.
	 */
	private HashMap<Date,Object> appointmentDayHash = new HashMap<Date,Object>();

	public AppointmentMonthView(Context context) {
		super(context);
		
		Calendar cal = Calendar.getInstance();
		Date tempDate = cal.getTime();
		// The year/month/day constructor drops the time of day, so Date.equals compares whole
		// days. selectedDate and today are separate objects.
		selectedDate = new Date(tempDate.getYear(), tempDate.getMonth(), tempDate.getDate());
		today = new Date(tempDate.getYear(), tempDate.getMonth(), tempDate.getDate());

		// Initialize the calendar.
		monthDisplayHelper = new MonthDisplayHelper(cal.get(Calendar.YEAR), selectedDate.getMonth());

		// Inflate the layout xml.
	    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.appointment_month_view, this, true);

		// Get reference to the text view that displays the month and year at the top.
		monthTextView = (TextView)findViewById(R.id.calendar_monthText);

		// Get reference to the list view that holds the calendar item list.
		appointmentListView = (ListView)findViewById(R.id.calendar_itemsListView);
		// Setup and associate an adapter with the list view.
		appointmentAdapter = new AppointmentAdapter();
		appointmentListView.setAdapter(appointmentAdapter);

		// Hook up the next and prev buttons.
		findViewById(R.id.calendar_prevMonthButton).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onClickPreviousMonthButton();
			}
		});
		findViewById(R.id.calendar_nextMonthButton).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onClickNextMonthButton();
			}
		});
		
		// Hook up the calendar days.
		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < 7; j++) {
				View tempCell = findViewWithTag(i + "-" + j);
				tempCell.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						onClickCalendarCell(v);
					}
				});
			}
		}
		
		// Update the contents of the calendar.
		updateCalendar();
	    
	    // Update the appointment list for the selected date.
		updateCalendarItems();
    }

    public void setBubbleView(BubbleView bubbleView) {
        this.bubbleView = bubbleView;
    }
    
	public void setAppointments(Appointment[] appointments) {
		this.appointments = appointments;
        // appointments must not be null, because the loop below iterates it.
        if (appointments != null && appointments.length == 0 && bubbleView != null && isShown()) {
            if (Application.isOnline()) {
                bubbleView.setText(R.string.no_appointments);
            } else {
                bubbleView.setText(R.string.offline);
            }
            bubbleView.show();
        }
        // Rebuilt from scratch on each call so days whose appointments are gone lose their marker.
        appointmentDayHash.clear();
        for (Appointment appt : appointments) {
        	Date tempDate = appt.getStartDate();
        	Date hashDate = new Date(tempDate.getYear(),tempDate.getMonth(),tempDate.getDate());
        	// Built with the same constructor as the keys in updateCalendar, so lookups match.
        	appointmentDayHash.put(hashDate, true);
        }
        
		updateCalendar();
	    updateCalendarItems();
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		appointmentListView.setOnItemClickListener(listener);
	}

	/**
	 * Called when user clicks previous month button.
	 */
	public void onClickPreviousMonthButton() {
		monthDisplayHelper.previousMonth();
		//check and see if we're on the current month
		if ((monthDisplayHelper.getYear()-1900 == today.getYear()) && (monthDisplayHelper.getMonth() == today.getMonth())) {
			selectedDate = new Date(today.getTime());
		} else {
			selectedDate = new Date(monthDisplayHelper.getYear()-1900,monthDisplayHelper.getMonth(),1);
		}
		updateCalendar();
		updateCalendarItems();
	}

	/**
	 * Called when user clicks next month button.
	 */
	public void onClickNextMonthButton() {
		monthDisplayHelper.nextMonth();
		if ((monthDisplayHelper.getYear()-1900 == today.getYear()) && (monthDisplayHelper.getMonth() == today.getMonth())) {
			selectedDate = new Date(today.getTime());
		} else {
			selectedDate = new Date(monthDisplayHelper.getYear()-1900,monthDisplayHelper.getMonth(),1);
		}
		updateCalendar();
		updateCalendarItems();
	}

	/**
	 * Both return today's month (1-based) and full year, not the month being displayed.
	 */
	public int getMonth() {
		return today.getMonth() + 1; // Date months are 0-based (Jan = 0, Feb = 1, etc).
	}

	public int getYear() {
		return today.getYear() + 1900; // Date years are relative to 1900.
	}

	/**
	 * Called when user clicks on a calendar cell.
	 */
	public void onClickCalendarCell(View v) {
		String tag = (String)v.getTag();
		if (tag != null) {
			// The tag is "row-col", so x is the row and y the column, the order getDayAt and
			// isWithinCurrentMonth take.
			int x = Integer.parseInt(tag.substring(0, tag.indexOf("-")));
			int y = Integer.parseInt(tag.substring(tag.indexOf("-") + 1));
			int dayClicked = monthDisplayHelper.getDayAt(x, y);
			if (!monthDisplayHelper.isWithinCurrentMonth(x, y)) {
				// Out-of-month cells show the previous month's last days before day 1 and the next
				// month's first days after the month ends. A trailing cell showing 3 moves
				// forward; a leading cell showing 29 moves back.
				if (dayClicked < 15) {
					monthDisplayHelper.nextMonth();
				} else {
					monthDisplayHelper.previousMonth();
				}
			}
			
			// The month was switched above, so dayClicked is built into a date in the month the
			// cell belongs to.
			Date clickedDate = new Date(monthDisplayHelper.getYear()-1900,monthDisplayHelper.getMonth(),dayClicked);
			selectedDate = clickedDate;
			updateCalendar();
			updateCalendarItems();
		}
	}

	/**
	 * Updates the content of the calendar screen.
	 */
	public void updateCalendar() {
		// Draw the month title (e.g. "September 2010").
		if (monthTextView != null){
			monthTextView.setText(CALENDAR_HEADER_DISPLAY_FORMAT.format(selectedDate));
		}
		
		// Convenience holder variables.
		int selectedDateDay = selectedDate.getDate();
		int todayDateDay = today.getDate();
		
		// Loop through each row (week) then each column (day).
		for (int i = 0; i < 6; i++) {
			int[] rowArray = monthDisplayHelper.getDigitsForRow(i);
			for (int j = 0; j < rowArray.length; j++) {
				
				// Get a reference to the calendar cell.
				View tempCell = findViewWithTag(i + "-" + j);
				
				// Get a reference to the date text for this calendar cell.
				TextView tempDateText = (TextView)tempCell.findViewById(R.id.calendarCell_date);
				tempDateText.setText(Integer.toString(rowArray[j]));
				if (monthDisplayHelper.isWithinCurrentMonth(i, j)) {
					// Set the cell background for the current month.
					// TODO - Handle cell layout differently depending on day of week.
					if ((monthDisplayHelper.getMonth() == today.getMonth()) && 
							(monthDisplayHelper.getYear()-1900 == today.getYear()) && 
							(todayDateDay == rowArray[j])) {
						// rowArray holds only day numbers, so month and year must match too before
						// a cell is marked as today.
						tempCell.setBackgroundColor(Color.rgb(176, 196, 222));
					} else {
						tempCell.setBackgroundColor(Color.WHITE);
					}
					if (selectedDateDay == rowArray[j]){
						tempDateText.setTextColor(Color.BLUE);
					} else {
						tempDateText.setTextColor(Color.BLACK);
					}
					
					// Set the appointment icon
					Date tempDate = new Date(monthDisplayHelper.getYear()-1900,monthDisplayHelper.getMonth(),rowArray[j]);
					if (appointmentDayHash.containsKey(tempDate)) {
						tempCell.findViewById(R.id.calendar_dayHasAppointment).setVisibility(View.VISIBLE);
					} else {
						tempCell.findViewById(R.id.calendar_dayHasAppointment).setVisibility(View.GONE);
					}
				} else {
					// Out-of-month cells get grey text, the plain cell background and no marker.
					tempDateText.setTextColor(Color.GRAY);
					tempCell.setBackgroundColor(Color.rgb(238, 238, 238));
					tempCell.findViewById(R.id.calendar_dayHasAppointment).setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * Updates the contents of the calendar items display area.
	 */
	private void updateCalendarItems() {
		// Get a reference to the TextView that shows the selected date.
	    TextView dateTextView = (TextView)findViewById(R.id.calendar_itemsHeaderDate);
	    dateTextView.setText(Appointment.appointmentDateFormat.format(selectedDate));
	    
	    List<Appointment> appointmentList = new ArrayList<Appointment>();
	    Date apptDate;
	    Date tempDate;
	    for (Appointment appt : appointments) {
	    	apptDate = appt.getStartDate();
	    	tempDate = new Date(apptDate.getYear(),apptDate.getMonth(),apptDate.getDate());
	    	//if the appointment is on the selected day add it
	    	if (selectedDate.equals(tempDate)) {
	    		appointmentList.add(appt);
	    	}
	    }
	    //update the adapter
	    appointmentAdapter.appointmentList = appointmentList;
	    appointmentAdapter.notifyDataSetChanged();
	}

	/**
	 * Adapter used for displaying events.
	 */
	protected static final class AppointmentAdapter extends BaseAdapter {
		// A list of appointments to display.
		public List<Appointment> appointmentList = null;
		
        @Override
		public int getCount() {
            return appointmentList == null ? 0 : appointmentList.size();
        }
        @Override
        public Object getItem(int position) {
            // Out-of-range positions return null instead of throwing, but appointmentList must not
            // be null.
            return position >= 0 && position < appointmentList.size() ? appointmentList.get(position) : null;
        }
        @Override
        public long getItemId(int position) {
            return 0;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
			Appointment appt = appointmentList.get(position);
            // A recycled view is cast straight to TextView, which holds because this adapter only
            // ever creates TextViews.
            TextView textView = (TextView)convertView;
            if (textView == null) {
                textView = new TextView(parent.getContext());
            }
            textView.setTextColor(Color.BLACK);
            textView.setText(appt.getSummary());
            return textView;
        }        
    }

    /**
     * Position of a calendar cell.
     */
    public static final class CalendarCellTag {
    	/**
    	 * -1 marks a position that has not been set.
    	 */
    	public int x = -1;
    	public int y = -1;

    }

}

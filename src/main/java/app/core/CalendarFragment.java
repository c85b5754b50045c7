package app.core;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Calendar page holder: the month list and the month it shows.
 */
public class CalendarFragment {
    public RecyclerView recyclerView;
    public MonthInfo currentMonth;
}

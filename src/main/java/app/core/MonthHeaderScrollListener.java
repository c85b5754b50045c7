/*
 * Keeps a calendar's month header in step with a horizontally paged month list. Each scroll turns
 * the visible page position into a month offset from the bounds' start month, stores it as the
 * calendar's current month, and sets the header button to that month's localized name. When
 * scrolling stops, the header text is announced for accessibility.
 */
package app.core;

import android.icu.text.DateFormat;
import android.icu.text.DisplayContext;
import android.icu.util.TimeZone;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

public final class MonthHeaderScrollListener extends RecyclerView.OnScrollListener {
    public final CalendarFragment materialCalendar;
    public final DateBounds calendarConstraints;
    public final MaterialButton monthLabel;

    public MonthHeaderScrollListener(CalendarFragment calendarFragment, DateBounds constraints, MaterialButton materialButton) {
        this.materialCalendar = calendarFragment;
        this.calendarConstraints = constraints;
        this.monthLabel = materialButton;
    }

    @Override
    public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        // 0 is SCROLL_STATE_IDLE, so the label is announced once per settled scroll, not on every
        // frame.
        if (newState == 0) {
            recyclerView.announceForAccessibility(this.monthLabel.getText());
        }
    }

    // Updates the current month and the header label to the page scrolled into view.
    @Override
    public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        CalendarFragment calendarView = this.materialCalendar;
        int position;
        // When scrolling toward earlier pages (dx < 0), the first visible child gives the position,
        // and -1 if there is none; otherwise findLastVisibleItemPosition supplies it.
        if (dx < 0) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) calendarView.recyclerView.getLayoutManager();
            View firstVisible = layoutManager.findViewByPosition(layoutManager.findFirstVisibleItemPosition());
            position = firstVisible == null ? -1 : layoutManager.getPosition(firstVisible);
        } else {
            position = ((LinearLayoutManager) calendarView.recyclerView.getLayoutManager()).findLastVisibleItemPosition();
        }
        DateBounds bounds = this.calendarConstraints;
        MonthInfo startMonth = bounds.start;
        // Calendar field 2 is MONTH; example: position 3 gives the month three after the bounds'
        // start month.
        Calendar pageMonth = UtcCalendars.copy(startMonth.firstDay);
        pageMonth.add(2, position);
        calendarView.currentMonth = new MonthInfo(pageMonth);
        MonthInfo baseMonth = bounds.start;
        Calendar pageFirstDay = UtcCalendars.copy(baseMonth.firstDay);
        pageFirstDay.add(2, position);
        // Field 5 is DAY_OF_MONTH, pinning the formatted time to the first of that month.
        pageFirstDay.set(5, 1);
        Calendar pageCopy = UtcCalendars.copy(pageFirstDay);
        pageCopy.get(2);
        pageCopy.get(1);
        pageCopy.getMaximum(7);
        pageCopy.getActualMaximum(5);
        pageCopy.getTimeInMillis();
        long timeInMillis = pageCopy.getTimeInMillis();
        Locale locale = Locale.getDefault();
        AtomicReference timeSource = UtcCalendars.timeSource;
        // The "yMMMM" skeleton gives year and full month name in the device locale, capitalized
        // for standalone display.
        DateFormat dateFormatInstance = DateFormat.getInstanceForSkeleton("yMMMM", locale);
        // Formatting in UTC matches the UTC calendars, so the first of the month is not shifted
        // into the previous month by the local zone.
        dateFormatInstance.setTimeZone(TimeZone.getTimeZone("UTC"));
        dateFormatInstance.setContext(DisplayContext.CAPITALIZATION_FOR_STANDALONE);
        String title = dateFormatInstance.format(new Date(timeInMillis));
        this.monthLabel.setText(title);
    }
}

// Stand-in for com.github.jjobes.slidedatetimepicker.SlideDateTimeListener (outside library, served by no registry), written from its caller model/FilterOptionDate.
package com.github.jjobes.slidedatetimepicker;

import java.util.Date;

public abstract class SlideDateTimeListener {

    public abstract void onDateTimeSet(Date date);

    public void onDateTimeCancel() {
    }
}

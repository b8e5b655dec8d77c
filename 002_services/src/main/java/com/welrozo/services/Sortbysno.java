package com.welrozo.services;

import java.util.Comparator;

/**
 * Orders Packageinfo by sno. The sign of the difference decides the order.
 */
class Sortbysno implements Comparator<Packageinfo> {

    // Used for sorting in ascending order of sno
    @Override
    public int compare(Packageinfo a, Packageinfo b) {
        // For sno 3 and 7 this gives -4, so 3 sorts first.
        return a.getSno() - b.getSno();
    }
}

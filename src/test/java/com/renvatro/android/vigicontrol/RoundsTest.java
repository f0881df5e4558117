package com.renvatro.android.vigicontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.leinardi.android.speeddial.FabWithLabelView;
import com.renvatro.android.vigicontrol.database.DataHelper;
import com.renvatro.android.vigicontrol.features.home.HomeActivity;
import com.renvatro.android.vigicontrol.features.roundmap.RoundMapActivity;
import com.renvatro.android.vigicontrol.features.roundreport.RoundReportActivity;
import com.renvatro.android.vigicontrol.sharedpreferences.SharedPreferencesRepository;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;

public class RoundsTest extends AppTest {

    private static final Object ICON = new Object();

    /**
     * Play services' map has no service side on this host, so the screen never gets its GoogleMap: the test hands it
     * one whose delegate draws nothing (a marker keeps its tag, as the real one does).
     */
    static void handMap(RoundMapActivity map) throws Exception {
        java.lang.reflect.Method init = BitmapDescriptorFactory.class.getMethod("zza",
                Class.forName("com.google.android.gms.internal.maps.zzk"));
        init.invoke(null, nothing(init.getParameterTypes()[0]));
        map.onMapReady(new GoogleMap(nothing(IGoogleMapDelegate.class)));
    }

    @SuppressWarnings("unchecked")
    private static <T> T nothing(Class<T> type) {
        Object[] tag = {ObjectWrapper.wrap(ICON)};
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "equals": return proxy == args[0];
                case "hashCode": return System.identityHashCode(proxy);
                case "toString": return type.getSimpleName();
            }
            for (Object arg : args == null ? new Object[0] : args)
                if (arg instanceof IObjectWrapper && ObjectWrapper.unwrap((IObjectWrapper) arg) != ICON) tag[0] = arg;
            Class<?> r = method.getReturnType();
            if (r == IObjectWrapper.class) return tag[0];
            if (r == boolean.class) return false;
            if (r == int.class || r == short.class || r == byte.class) return 0;
            if (r == long.class) return 0L;
            if (r == float.class) return 0f;
            if (r == double.class) return 0d;
            if (r.isInterface()) return nothing(r);
            return null;
        });
    }

    /** Home's round map button, as the guard long-presses it; the map as Play services would hand it. */
    private RoundMapActivity openRoundMap() throws Exception {
        HomeActivity home = loginAs("guardia", "guardia123");
        home.findViewById(R.id.viewRoundMap).performLongClick();
        RoundMapActivity map = launch(RoundMapActivity.class, waitForStart(RoundMapActivity.class));
        handMap(map);
        return map;
    }

    /** The fragment's list once the rounds have come, laid out so its rows exist. */
    private RecyclerView rounds(RoundMapActivity map) {
        RecyclerView list = map.findViewById(R.id.contenedor).findViewById(R.id.list);
        waitFor("rounds", () -> !map.findViewById(R.id.progress_circular).isShown());
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    private static int roundRows() {
        DataHelper db = new DataHelper();
        try (Cursor rows = db.selectAll("round", null, null)) {
            return rows.getCount();
        } finally {
            db.close();
        }
    }

    private static void answer(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void roundMapListsTheGuardsRoundsAndStartsOne() throws Exception {
        RoundMapActivity map = openRoundMap();
        RecyclerView list = rounds(map);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Ronda perimetral", ((TextView) list.getChildAt(0).findViewById(R.id.content)).getText().toString());

        list.getChildAt(0).performClick();
        RecyclerView checkpoints = map.findViewById(R.id.recyclerview);
        waitFor("checkpoints", () -> checkpoints.getAdapter().getItemCount() == 4);
        assertEquals("Ronda perimetral", ((TextView) map.findViewById(R.id.txtRouteTitle)).getText().toString());
        assertTrue(((TextView) map.findViewById(R.id.txtRouteDuration)).getText().toString().contains("30"));

        map.findViewById(R.id.favStart).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(8, roundRows());
        assertTrue(SharedPreferencesRepository.getLastRoute().contains("Ronda perimetral"));

        map.findViewById(R.id.favStart).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, roundRows());
        assertEquals("", SharedPreferencesRepository.getLastRoute());

        ((FabWithLabelView) map.findViewById(R.id.fab_news)).getFab().performClick();
        assertTrue(waitForStart(RoundReportActivity.class).hasExtra("queueId"));
    }
}

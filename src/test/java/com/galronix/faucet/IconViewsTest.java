package com.galronix.faucet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IconViewsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        view.layout(0, 0, 96, 96);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Each group draws one picture, unlike every other group's and not blank. */
    private static void assertGroupsDrawApart(List<List<Bitmap>> groups) {
        List<Bitmap> seen = new ArrayList<>();
        seen.add(Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888));
        for (List<Bitmap> group : groups) {
            for (Bitmap alias : group) assertTrue(alias.sameAs(group.get(0)));
            for (Bitmap other : seen) assertFalse(group.get(0).sameAs(other));
            seen.add(group.get(0));
        }
    }

    @Test
    public void everyActivityIconTypeDrawsItsOwnPictureOnATileOrBare() {
        String[][] types = {{"wheel"}, {"missions"}, {"faucet", "coin"}, {"steps"},
                {"mining", "mine", "Workshop"}, {"game", "play", "games"}, {"offers", "offer"},
                {"profile", "me", "user"}, {"home"}, {"quiz", "unknown", null}};
        for (boolean tile : new boolean[] {true, false}) {
            List<List<Bitmap>> groups = new ArrayList<>();
            for (String[] aliases : types) {
                List<Bitmap> group = new ArrayList<>();
                for (String type : aliases) group.add(draw(new ActivityIconView(app, type, tile)));
                groups.add(group);
            }
            assertGroupsDrawApart(groups);
        }
        assertFalse(draw(new ActivityIconView(app, "home")).sameAs(draw(new ActivityIconView(app, "home", false))));
    }

    @Test
    public void everyNavigationKindDrawsItsOwnGlyph() {
        String[][] kinds = {{"Mine"}, {"Offers"}, {"Missions"}, {"Play"}, {"Steps"}, {"Wallet"},
                {"Earn"}, {"Profile", "Other"}};
        List<List<Bitmap>> groups = new ArrayList<>();
        for (String[] aliases : kinds) {
            List<Bitmap> group = new ArrayList<>();
            for (String kind : aliases) group.add(draw(new NavigationIconView(app, kind, 0xFF28C9ED)));
            groups.add(group);
        }
        assertGroupsDrawApart(groups);
    }
}

/*
 * Keeps user-drawn gestures in an android.gesture library saved as gesture/gesture.dat, with each
 * entry named by the decimal id of its gesture table row, and turns a drawn gesture into an action
 * code. init loads the library on a background thread and then reload caches the enabled rows in
 * gestureMap by id. getAction recognizes a stroke, checks its starting direction against the
 * stored one and looks up the action in that cache. add and remove change the library only in
 * memory until save writes it out. The delete methods clear library entries and table rows
 * together, and readGestureFile and writeGestureFile move the raw file bytes, with a write also
 * reloading the library.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Gesture.Util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureStroke;
import android.gesture.Prediction;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.MainController;
import jp.norletor.pigsty.HabitBrowser.Features.Gesture.Model.GestureInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Gesture.Table.TableGesture;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Util.ThemeManager;
import jp.norletor.pigsty.HabitBrowser.Util.IO.IOUtil;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.SQLiteProvider;
import jp.norletor.pigsty.HabitBrowser.Util.Thread.ThreadUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

public class GestureManager {

    /**
     * Stays null until the task started by init assigns it, so methods that use it need that load
     * to have finished.
     */
    private static GestureLibrary library = null;

    /**
     * reload builds a new map and swaps the reference, so readers see either the complete old map
     * or the complete new one.
     */
    private static volatile HashMap<Long, GestureInfo> gestureMap =
            new HashMap<>();

    /**
     * Entry names should be row ids as decimal strings, since getAction parses names back with
     * parseLong and delete removes by String.valueOf(id).
     */
    public static void add(String entryName, Gesture gesture) {
        library.addGesture(entryName, gesture);
    }

    // ジェスチャ画像生成
    public static Bitmap createGestureImage(Gesture gesture, int size) {
        // A null gesture or a non-positive size yields a blank 32 by 32 bitmap.
        if (gesture == null || size <= 0) {
            return Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        }

        // ストロークなし
        if (gesture.getStrokesCount() <= 0) {
            // With no strokes, the platform's toBitmap draws the image using an inset of 8.
            return gesture.toBitmap(
                    size,
                    size,
                    8,
                    ThemeManager.getSelectThemeInfo().getGestureColor()
            );
        }

        // ストローク有り
        Bitmap res;

        final int inset = 8;
        final int startCircleSize = 6;

        Path path = gesture.toPath();

        RectF bounds = new RectF();
        path.computeBounds(bounds, true);

        // Fit scales for each axis within the size minus the inset on both sides.
        float sx = (size - inset * 2) / bounds.width();
        float sy = (size - inset * 2) / bounds.height();

        // Keeps the smaller scale in sy so the path fits both ways, e.g. size 100 and bounds 168
        // by 84 give sx 0.5 and sy 1, so sy becomes 0.5.
        if (!(sx > sy)) {
            sy = sx;
        }

        // Moves the path's top-left corner to the origin plus a centering margin computed from the
        // scaled width and height.
        path.offset(-bounds.left + (size - bounds.width() * sy) / 2
                , -bounds.top + (size - bounds.height() * sy) / 2);

        // The first point of the first stroke marks where drawing began and is shown as a filled
        // circle.
        float[] point = gesture.getStrokes().get(0).points;

        Path circlePath = new Path();
        circlePath.addCircle(
                point[0]
                , point[1]
                , startCircleSize / sy
                , Path.Direction.CW
        );
        // Uses the same offset as the path so the circle stays on the start point.
        circlePath.offset(-bounds.left + (size - bounds.width() * sy) / 2
                , -bounds.top + (size - bounds.height() * sy) / 2);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(ThemeManager.getSelectThemeInfo().getGestureColor());
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(2 / sy);

        res = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(res);
        // Translating before scaling means path coordinates are scaled first and then shifted by
        // the inset in pixels.
        canvas.translate(inset, inset);
        canvas.scale(sy, sy);
        canvas.drawPath(path, paint);

        // A second pass on the same paint fills the start circle instead of outlining it.
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(circlePath, paint);

        return res;
    }

    public static void delete(long id) {
        // Changes only the in-memory library until save; the row with the same id is then deleted
        // through the provider.
        library.removeEntry(String.valueOf(id));

        ContentResolver resolver = App.getInstance().getContentResolver();
        resolver.delete(TableGesture.getUri(), TableGesture.Column.ID.column + " = ?", new String[] {String.valueOf(id)});
    }

    public static void deleteAll() {
        // Names are copied into a new list so that removing entries does not change the set being
        // iterated.
        for (String entryName : new ArrayList<>(library.getGestureEntries())) {
            library.removeEntry(entryName);
        }

        Cursor cursor = null;

        try {
            cursor = App.getInstance().getContentResolver().query(
                    TableGesture.getUri()
                    , null
                    , null
                    , null
                    , null
            );

            if (cursor.moveToFirst()) {
                do {
                    cursor.getLong(cursor.getColumnIndex(TableGesture.Column.ID.column));
                } while (cursor.moveToNext());
            }

        } catch (Exception ex) {
            Util.LogError(ex);
        } finally {
            SQLiteProvider.closeCursor(cursor);
        }

        // Every gesture row is deleted; the emptied library is written to file only when save is
        // called.
        App.getInstance().getContentResolver().delete(TableGesture.getUri(), null, null);
    }

    public static void deleteSelect(final HashSet<Long> ids) {
        // Each id's library entry and row are removed in the same loop, and the row deletes run
        // inside the SQLiteProvider transaction.
        SQLiteProvider.beginTransaction(App.getInstance().getContentResolver(), TableGesture.getUri(), new SQLiteProvider.OnTransactionListener() {
            @Override
            public void onExecuteDatabase(SQLiteProvider.TransactionDatabase database) {
                for (long id : ids) {
                    library.removeEntry(String.valueOf(id));

                    database.delete(TableGesture.Column.ID.column + " = ?", new String[] {
                            String.valueOf(id)
                    });
                }
            }

            @Override
            public void onError(Exception ex) {

            }
        });
    }

    /**
     * Returns 0 when nothing is recognized, when a start direction does not match, or on any
     * exception.
     */
    public static int getAction(Gesture gesture) {
        try {
            ArrayList<Prediction> predictions = library.recognize(gesture);
            if (predictions == null || predictions.size() == 0) {
                return 0;
            }

            int[] inputDirection = getStartDirection(gesture);

            for (Prediction prediction : predictions) {
                // Only predictions scoring above the configured gestureSensitive are considered.
                if (prediction.score > MainController.getInstance().getConfigrationStatus().gestureSensitive) {
                    List<Gesture> saveGestures = library.getGestures(prediction.name);
                    if (saveGestures.size() > 0) {
                        int[] saveDirection = getStartDirection(saveGestures.get(0));
                        // Rejects when the horizontal and vertical signs both differ, or the
                        // dominant axis differs, e.g. input {2,1,0} against stored {0,1,0} passes,
                        // but against {0,3,0} it fails; a failure returns 0 right away without
                        // trying the next prediction.
                        if (
                                (
                                        inputDirection[0] != saveDirection[0] &&
                                                inputDirection[1] != saveDirection[1]
                                )
                                        ||
                                        inputDirection[2] != saveDirection[2]
                                ) {
                            return 0;
                        }

                        // The entry name is turned back into a row id; a disabled or missing row
                        // is not in gestureMap, so the loop moves on to the next prediction.
                        long id = Util.parseLong(prediction.name);

                        GestureInfo info = gestureMap.get(id);
                        if (info != null) {
                            return info.getAction();
                        }
                    }
                }
            }

            return 0;

        } catch (Exception ex) {
            // Includes the case where the library is still null before init finishes.
            return 0;
        }
    }

    /**
     * Returns the first gesture stored under the id's entry, or null if there is none.
     */
    public static Gesture getGesture(long id) {
        List<Gesture> gestures = library.getGestures(String.valueOf(id));

        if (gestures != null && gestures.size() > 0) {
            return gestures.get(0);
        }

        return null;
    }

    /**
     * Direction comes from the first two points of the first stroke; with fewer than two points,
     * all three values stay -1.
     */
    private static int[] getStartDirection(Gesture gesture) {
        int[] res = new int[] {
                -1,
                -1,
                -1
        };

        List<GestureStroke> strokes = gesture.getStrokes();
        if (strokes.size() <= 0) {
            return res;
        }

        float[] point = strokes.get(0).points;
        if (point.length < 4) {
            return res;
        }

        float x = point[2] - point[0];
        float y = point[3] - point[1];

        // 0 - 左
        // 2 - 右
        res[0] = x > 0 ? 2 : 0;

        // 1 - 上
        // 3 - 下
        res[1] = y > 0 ? 3 : 1;

        // 0 - 横
        // 1 - 縦
        res[2] = (Math.abs(x) > Math.abs(y)) ? 0 : 1;

        return res;
    }

    public static void init() {
        // The library is assigned only inside the background task, so init returns before it can
        // be used.
        if (library == null) {
            ThreadUtil.run(new Runnable() {
                @Override
                public void run() {
                    File dir = IOUtil.getDirectory("gesture");
                    File file = new File(dir, "gesture.dat");

                    // fromFile binds the library to the file and load reads its entries; reload
                    // then refreshes the enabled-row cache.
                    library = GestureLibraries.fromFile(file);
                    library.load();

                    reload();
                }
            });
        }
    }

    public static byte[] readGestureFile() {
        byte[] res = null;
        BufferedInputStream bis = null;

        try {
            File dir = IOUtil.getDirectory("gesture");
            File gestureFile = new File(dir, "gesture.dat");

            // Null means there is no file; a read error also returns null after logging.
            if (!gestureFile.exists()) {
                return null;
            }

            bis = new BufferedInputStream(new FileInputStream(gestureFile));

            res = IOUtil.readByte(bis);

        } catch (Exception ex) {
            Util.LogError(ex);
        } finally {
            IOUtil.close(bis);
        }

        return res;
    }

    public static void reload() {
        // Only enabled rows go into the cache, so getAction never returns the action of a disabled
        // gesture.
        List<GestureInfo> list = TableGesture.selectEnable();

        HashMap<Long, GestureInfo> map = new HashMap<>();

        for (GestureInfo gestureInfo : list) {
            map.put(gestureInfo.getId(), gestureInfo);
        }

        gestureMap = map;
    }

    public static void remove(String entryName) {
        library.removeEntry(entryName);
    }

    public static void save() {
        // Writes the library's current entries to its file.
        library.save();
    }

    public static void writeGestureFile(byte[] buff) {
        File dir = IOUtil.getDirectory("gesture");
        File gestureFile = new File(dir, "gesture.dat");

        BufferedOutputStream bos = null;
        try {
            // Overwrites the file with the given bytes; if writing fails, the method returns and
            // the current library object is kept.
            bos = new BufferedOutputStream(new FileOutputStream(gestureFile));

            bos.write(buff);
            bos.flush();

        } catch (Exception ex) {
            Util.LogError(ex);
            return;
        } finally {
            IOUtil.close(bos);
        }

        try {
            // Replaces the library with one loaded from the new file; gestureMap is not reloaded
            // here.
            library = GestureLibraries.fromFile(gestureFile);
            library.load();
        } catch (Exception ex) {
            Util.LogError(ex);
        }
    }
}

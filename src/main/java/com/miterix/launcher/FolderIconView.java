/*
 * Draws a folder as a ring bitmap holding up to three overlapping, scaled icons of its items, with
 * an optional label below, and keeps its contents in step with rows of the launcher's workspace
 * content provider. The folder's own row id is the last path segment of mUri:
 * loadItemsFromDatabase reads child rows whose parent id matches it, addItem re-parents a row into
 * the folder, and removeItems and removePackage delete rows. setLabel ellipsizes the text and
 * computes maxTextWidth, which onDraw then uses for the label layout and its rounded background.
 * The context, package manager, paints, ring bitmap and icon size are static, so every constructor
 * call replaces them for all instances.
 */
package com.miterix.launcher;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;

public class FolderIconView extends View implements FolderView.OnTextChangeListener {
    private Uri mUri;
    /**
     * mUnit is 1, so the products built from it are plain pixel counts: RING_SIZE is 9, and both
     * paddings are 4.
     */
    private static final int mUnit = 1;
    private final static float DEFAULT_TEXT_SIZE = 12.0f;
    private static final float CORNER_RADIUS = 8.0f;
    /**
     * loadItemsFromDatabase looks up each of these columns by name with getColumnIndex, so their
     * order here does not matter.
     */
    private static final String[] ITEM_PROJECTION = {"_object_id",
                                                     "_object_parent_id",
                                                     "object_packagename",
                                                     "object_name",
                                                     "object_label",
                                                     "object_action",
                                                     "object_mimetype",
                                                     "object_datastring",
                                                     "object_icon",
                                                     "object_bundle",
                                                     "object_type"};
    private String mLabel;
    
    /**
     * Set by setLabel and read by onDraw as both the DynamicLayout width and the centring width;
     * it stays 0 until a label other than NO_TEXT has been set.
     */
    private int maxTextWidth = 0;

    private ArrayList<FolderItem> mFolderItemList;
    
    private static Context mContext;
    private static Bitmap innerRing;
    private static int iconSize;
    private static int outerRing;
    private boolean mUseBackground;

    private float textSize;
    private static float mCornerRadius;

    private static Paint ringPaint, mBackgroundPaint;
    private static final int RING_SIZE = 9 * mUnit;
    /**
     * The label may use a quarter of the screen width less 8 px, e.g. a 1080 px wide screen gives
     * 270 - 8 = 262.
     */
    private int contentWidth;

    private static final int TEXT_FOREGROUND_COLOR = Color.WHITE;
    private static final int TEXT_BACKGROUND_COLOR = Color.parseColor("#88000000");
    private static TextPaint mTextPaint;

    private static final int CONTENT_HORIZONTAL_PADDING = 4 * mUnit;
    private static final int TEXT_PADDING = 4 * mUnit;

    private static PackageManager mPackageManager;

    /**
     * Used as a sentinel: setLabel maps null or empty text to it, and onDraw then centres the ring
     * alone and draws no label.
     */
    public static final String NO_TEXT = "Unnamed Folder";

    public FolderIconView(Context context, Uri uri) {
        super(context);
        mContext = context;
        mPackageManager = mContext.getPackageManager();
        mUri = uri;

        Resources r = context.getResources();
        DisplayMetrics dm = r.getDisplayMetrics();
        int density = dm.densityDpi;
        mFolderItemList = new ArrayList<FolderItem>();
        // Converts 12 dp to pixels, e.g. 24 px on a screen whose density scale is 2.0.
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_TEXT_SIZE, dm);
        mCornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, CORNER_RADIUS, dm);
        contentWidth = (dm.widthPixels / 4) - (2 * mUnit * CONTENT_HORIZONTAL_PADDING);
        ringPaint = new Paint();
        ringPaint.setAntiAlias(true);
        ringPaint.setStyle(Paint.Style.FILL);
        mTextPaint = new TextPaint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setColor(TEXT_FOREGROUND_COLOR);
        mTextPaint.density = density;
        mTextPaint.setTextSkewX(0.0f);
        mTextPaint.setTextSize(textSize);
        mBackgroundPaint = new Paint();
        mBackgroundPaint.setAntiAlias(true);
        mBackgroundPaint.setDither(true);
        mBackgroundPaint.setColor(TEXT_BACKGROUND_COLOR);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The text background box defaults to on when the preference has never been written.
        mUseBackground = prefs.getBoolean("enable_text_background", true);
        innerRing = ((BitmapDrawable) r.getDrawable(R.drawable.portal_ring_inner_holo)).getBitmap();
        outerRing = r.getColor(R.color.dim_holo_light_blue);
        // Icons are two thirds of the ring width, with the division done first: a 90 px ring gives
        // 90 / 3 = 30, then 60.
        iconSize = 2 * (innerRing.getWidth() / 3); 
        mLabel = NO_TEXT;
    }
    
    /**
     * Each item goes through addItem, so each one causes its own provider update, or a delete when
     * it duplicates one already held.
     */
    public void addItems(ArrayList<GridItem> items) {
        for (int i = 0; i < items.size(); i++) {
            GridItem item = items.get(i);
            addItem(item);
        }
    }

    public void setLabel(String text) {

        // Null and empty text both collapse to NO_TEXT, which takes the branch below.
        if (text == null || text.isEmpty()) { 
            text = NO_TEXT;
        }

        // The sentinel label leaves maxTextWidth as it was and is redrawn whether or not the view
        // is visible.
        if (text.equals(NO_TEXT)) {
            mLabel = text;
            invalidate();
        } else {
            Rect bounds = new Rect();

            maxTextWidth = 0;
            mTextPaint.measureText(text);
            mTextPaint.getTextBounds(text, 0, text.length(), bounds);

            if (bounds.width() * mTextPaint.getTextScaleX() > contentWidth) {
                // The int cast applies to the scale factor alone, before the multiply, so a scale
                // of 1.0 and a 300 px bound give 300.
                maxTextWidth = (int) mTextPaint.getTextScaleX() * bounds.width();
                if (maxTextWidth >= contentWidth) {
                    // The text is cut to contentWidth less 12 px, with an ellipsis at the end,
                    // e.g. 262 - 8 - 4 = 250 px.
                    text = TextUtils.ellipsize(text, mTextPaint, 
                    contentWidth - 2 * CONTENT_HORIZONTAL_PADDING - TEXT_PADDING,
                    TextUtils.TruncateAt.END).toString();
                }
            } else {
                // Text that fits keeps its measured bound as the width before padding is added.
                maxTextWidth = bounds.width();
            }
            
            // add padding
            if (maxTextWidth >= contentWidth - 2 * CONTENT_HORIZONTAL_PADDING) {
                // Widths within 8 px of the limit snap to it, e.g. with contentWidth 262 a width
                // of 258 becomes 262.
                maxTextWidth = contentWidth;
            }

            if (maxTextWidth < contentWidth) {
                // Narrower widths gain 8 px, e.g. 100 becomes 108; since they are below
                // contentWidth - 8 here, the result stays below contentWidth.
                maxTextWidth += 2 * mUnit * CONTENT_HORIZONTAL_PADDING;
            }

            if (maxTextWidth == contentWidth) {
                // Only the clamped case above reaches exactly contentWidth, and it is trimmed by
                // TEXT_PADDING, e.g. 262 becomes 258.
                maxTextWidth = maxTextWidth - TEXT_PADDING;
            }

            mLabel = text;
            if (getVisibility() == VISIBLE) {
                invalidate();
            }
        }
    }

    public String getLabel() { return mLabel; }

    public void loadItemsFromDatabase() {

        if (mUri != null) {
            // The folder's id is the last path segment of its Uri, so a Uri ending in /12 selects
            // the rows whose parent id is 12.
            String myId = mUri.getLastPathSegment();

            Cursor itemCursor = mContext.getContentResolver().query(LauncherProvider.WORKSPACE_URI,
                ITEM_PROJECTION, "_object_parent_id=?", new String[] { myId }, null);

            if (itemCursor != null) {
                // An empty result skips the loop and the redraw, but the cursor is still closed
                // below.
                if (itemCursor.getCount() > 0) {

                    int field_package_name = itemCursor.getColumnIndex("object_packagename");
                    int field_object_id = itemCursor.getColumnIndex("_object_id");
                    int field_object_type = itemCursor.getColumnIndex("object_type");
                    int field_action = itemCursor.getColumnIndex("object_action");                        
                    int field_label = itemCursor.getColumnIndex("object_label");
                    int field_name = itemCursor.getColumnIndex("object_name");                        
                    int field_datastring = itemCursor.getColumnIndex("object_datastring");
                    int field_icon = itemCursor.getColumnIndex("object_icon");                        
                    int field_bundle = itemCursor.getColumnIndex("object_bundle");
                    int field_mimetype = itemCursor.getColumnIndex("object_mimetype");

                    // The count check above guarantees a first row, so the do-while reads it
                    // before advancing.
                    itemCursor.moveToFirst();
                    do {
                        String packageName = itemCursor.getString(field_package_name);
                        itemCursor.getString(field_object_type);
                        int object_id = itemCursor.getInt(field_object_id);
                        String action = itemCursor.getString(field_action);
                        String name = itemCursor.getString(field_name);
                        String mimetype = itemCursor.getString(field_mimetype);
                        String datastring = itemCursor.getString(field_datastring);
                        String label = itemCursor.getString(field_label);
                        byte[] bmp = itemCursor.getBlob(field_icon);
                        byte[] bundleData = itemCursor.getBlob(field_bundle);

                        // A row without a stored icon is rebuilt from the installed application
                        // with that package name.
                        if (bmp == null) {
                            try {
                                ApplicationInfo info = mPackageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                                if (info != null) {
                                    GridItem item = new GridItem(mContext, info);
                                    Uri uri = Uri.parse("workspace/" + object_id);
                                    item.setUri(uri);
                                    Bitmap icon = ((BitmapDrawable) item.getIcon()).getBitmap();
                                    FolderItem folderItem = new FolderItem();
                                    folderItem.bitmap = Bitmap.createScaledBitmap(icon, iconSize, iconSize, true);
                                    folderItem.mGridItem = item;
                                    mFolderItemList.add(folderItem);
                                } else {
                                    // A package that cannot be resolved has its row deleted, so a
                                    // later load does not find it again.
                                    mContext.getContentResolver().delete(LauncherProvider.WORKSPACE_URI, 
                                        "_object_id=?", new String[] { String.valueOf(object_id) });
                                }
                            } catch (PackageManager.NameNotFoundException e) {
                                mContext.getContentResolver().delete(LauncherProvider.WORKSPACE_URI, 
                                    "_object_id=?", new String[] { String.valueOf(object_id) });
                            }
                        } else {

                            Bundle extras = null;
                            if (bundleData != null) {
                                // The stored bytes are unmarshalled into a Parcel and rewound to
                                // position 0 so that readBundle reads from their start; recycle
                                // then returns the Parcel to the pool.
                                Parcel p = Parcel.obtain();
                                p.unmarshall(bundleData, 0, bundleData.length);
                                p.setDataPosition(0);
                                extras = p.readBundle();
                                p.recycle();
                            }                     

                            GridItem item = new GridItem(BitmapFactory.decodeByteArray(bmp, 0, bmp.length, null), 
                                action, packageName, name, datastring, extras, mimetype, label);
                            // The id is kept as the last path segment, which addItem, removeItems
                            // and removePackage read back to address the row.
                            Uri uri = Uri.parse("workspace/" + object_id);
                            item.setUri(uri);
                            Bitmap icon = ((BitmapDrawable) item.getIcon()).getBitmap();
                            FolderItem folderItem = new FolderItem();
                            // Every icon is scaled to the same iconSize square so that onDraw can
                            // offset the icons by a third of their width.
                            folderItem.bitmap = Bitmap.createScaledBitmap(icon, iconSize, iconSize, true);
                            folderItem.mGridItem = item;
                            mFolderItemList.add(folderItem);
                        }

                    } while (itemCursor.moveToNext());
                    // The view is redrawn once, after all rows have been read.
                    invalidate();
                }
                itemCursor.close();
            }
        }
    }

    /**
     * Deletes the provider row of every held item and empties the list, but does not redraw the
     * view.
     */
    public void removeItems() {
        int listSize = mFolderItemList.size();

        for (int i = 0; i < listSize; i++) {
            FolderItem fi = mFolderItemList.get(i);
            Uri itemUri = fi.mGridItem.getUri();
            String item_id = itemUri.getLastPathSegment();
            mContext.getContentResolver().delete(LauncherProvider.WORKSPACE_URI, 
                    "_object_id=?", new String[] { String.valueOf(item_id) });
        }
        mFolderItemList.clear();
    }

    /**
     * Rows for items from the given package are deleted, and the list is rebuilt from the items
     * that remain, in their original order.
     */
    public void removePackage(String pkg) {
        int listSize = mFolderItemList.size();
        ArrayList<FolderItem> newList = new ArrayList<FolderItem>();

        for (int i = 0; i < listSize; i++) {
            FolderItem fi = mFolderItemList.get(i);

            if (pkg.equals(fi.mGridItem.getPackageName())) {
                Uri itemUri = fi.mGridItem.getUri();
                String item_id = itemUri.getLastPathSegment();
                mContext.getContentResolver().delete(LauncherProvider.WORKSPACE_URI, 
                        "_object_id=?", new String[] { String.valueOf(item_id) });
            } else {
                newList.add(fi);
            }
        }
        mFolderItemList.clear();
        mFolderItemList.addAll(newList);
        invalidate();        
    }

    public boolean isEmpty() {
        return (mFolderItemList.size() == 0);
    }

    /**
     * Adding an item that equals one already in the folder, or an app that the folder already
     * holds, deletes the incoming row rather than adding a second copy.
     */
    public void addItem(GridItem item) {

        // An incoming item counts as a duplicate when it equals a held item, or when both are
        // applications with the same package and name.
        int listSize = mFolderItemList.size();
        for (int i = 0; i < listSize; i++) {
            FolderItem fi = mFolderItemList.get(i);
            if (fi.mGridItem.equals(item) || (GridItem.ITEM_TYPE_APPLICATION.equals(item.getItemType())
                    && item.getItemType().equals(fi.mGridItem.getItemType())
                    && TextUtils.equals(item.getPackageName(), fi.mGridItem.getPackageName())
                    && TextUtils.equals(item.getName(), fi.mGridItem.getName()))) {
                // The incoming item's own row is deleted by its id, and the entry already held is
                // kept.
                Uri itemUri = item.getUri();
                String item_id = itemUri.getLastPathSegment();
                mContext.getContentResolver().delete(LauncherProvider.WORKSPACE_URI,
                    "_object_id=?", new String[] { String.valueOf(item_id) });
                return;
            }
        }
        Uri itemUri = item.getUri();
        String item_id = itemUri.getLastPathSegment();
        // The folder id must parse as an integer; it becomes the parent id of the moved row.
        int myId = Integer.valueOf(mUri.getLastPathSegment());

        ContentValues values = new ContentValues();
        // Retyping the row as a folder item and pointing its parent at this folder moves the row
        // into the folder.
        values.put("object_type", GridItem.ITEM_TYPE_FOLDERITEM);
        values.put("_object_parent_id", myId);

        mContext.getContentResolver().update(LauncherProvider.WORKSPACE_URI,
            values, "_object_id=?", new String[] { item_id });

        Bitmap icon = ((BitmapDrawable) item.getIcon()).getBitmap();
        FolderItem folderItem = new FolderItem();
        folderItem.bitmap = Bitmap.createScaledBitmap(icon, iconSize, iconSize, true);
        folderItem.mGridItem = item;
        mFolderItemList.add(folderItem);

        if (getVisibility() == VISIBLE) {
            invalidate();
        }
    }

    /**
     * Returns a new list of the held GridItems, in list order, skipping any entry whose item is
     * null.
     */
    public ArrayList<GridItem> getItems() {
        ArrayList<GridItem> items = new ArrayList<GridItem>();
        int listsize = mFolderItemList.size();
        for (int i = 0; i < listsize; i++) {
            FolderItem item = mFolderItemList.get(i);
            if (item.mGridItem != null) {
                items.add(item.mGridItem);
            }
        }
        return items;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The paint is reset first because the pressed outline below changes its style, colour and
        // stroke width.
        ringPaint.reset();
        ringPaint.setAntiAlias(true);
        ringPaint.setStyle(Paint.Style.FILL);
        int halfRingSize = innerRing.getHeight() / 2;
        int ringLeft = getWidth() / 2 - innerRing.getWidth() / 2;
        int ringTop;
        int ringWidth = innerRing.getWidth();

        // Without a label the ring alone is centred vertically.
        if (mLabel == null || mLabel.equals(NO_TEXT) || mLabel.compareTo(NO_TEXT) == 0) { 
             ringTop = (getHeight() / 2) - halfRingSize; 
        } else {
            // With a label the centred block spans the ring, the font spacing, ascent (negative)
            // plus descent, and 12 px of padding.
            float contentHeight = ringWidth + mTextPaint.getFontSpacing() + mTextPaint.ascent() + 
                mTextPaint.descent() + TEXT_PADDING + 2 * CONTENT_HORIZONTAL_PADDING;
            // The cast binds before the division, so the float height is truncated first and then
            // halved.
            ringTop = (getHeight() / 2) - (int) contentHeight / 2;
        }

        canvas.drawBitmap(innerRing, ringLeft, ringTop, ringPaint);

        int listsize = mFolderItemList.size();

        if (listsize == 1) {
            // A single icon is centred in the ring.
            int bitmapTop = (ringWidth / 2 + ringTop) - (iconSize / 2);
            int bitmapLeft = (getWidth() / 2) - (iconSize / 2);
            Bitmap icon0 = mFolderItemList.get(0).bitmap;
            canvas.drawBitmap(icon0, bitmapLeft, bitmapTop, ringPaint);
        } else if (listsize == 2) {
            // Item 1 sits in the centre and item 0 is drawn after it, a third of its width to the
            // left and lower, so it appears in front; with 60 px icons the offset is 20 px each
            // way.
            int bitmapTop = (ringWidth / 2 + ringTop) - (iconSize / 2);
            int bitmapLeft = (getWidth() / 2) - (iconSize / 2);
            Bitmap icon1 = mFolderItemList.get(1).bitmap;
            canvas.drawBitmap(icon1, bitmapLeft, bitmapTop, ringPaint);
            Bitmap icon0 = mFolderItemList.get(0).bitmap;
            canvas.drawBitmap(icon0, bitmapLeft - icon0.getWidth() / 3, 
                bitmapTop + (icon0.getWidth() / 3), ringPaint);
        } else if (listsize >= 3) {
            // Only the first three items are drawn: item 2 up and right, item 1 centred, then item
            // 0 down and left, so item 0 ends up in front.
            int bitmapTop = (ringWidth / 2 + ringTop) - (iconSize / 2);
            int bitmapLeft = (getWidth() / 2) - (iconSize / 2);
            Bitmap icon2 = mFolderItemList.get(2).bitmap;
            canvas.drawBitmap(icon2, bitmapLeft + (icon2.getWidth() / 3), bitmapTop - (icon2.getWidth() / 3), ringPaint);
            Bitmap icon1 = mFolderItemList.get(1).bitmap;
            canvas.drawBitmap(icon1, bitmapLeft, bitmapTop, ringPaint);
            Bitmap icon0 = mFolderItemList.get(0).bitmap;
            canvas.drawBitmap(icon0, bitmapLeft - icon0.getWidth() / 3, 
                bitmapTop + (icon0.getWidth() / 3), ringPaint);
        }

        // When pressed, a 9 px stroked circle in outerRing colour is drawn around the ring,
        // centred on it with half the ring width as radius.
        if (isPressed()) {
            ringPaint.reset();
            ringPaint.setAntiAlias(true);
            ringPaint.setStyle(Paint.Style.STROKE);
            ringPaint.setColor(outerRing);
            ringPaint.setStrokeWidth(RING_SIZE);

            canvas.drawCircle((ringWidth / 2) + ringLeft, (ringWidth / 2) + ringTop, ringWidth / 2, ringPaint);
        }

        // With the sentinel label nothing more is drawn below the ring.
        if (mLabel.equals(NO_TEXT) || mLabel.compareTo(NO_TEXT) == 0) return;

        // mTextPaint is static, so its shadow is set on every draw: a shadow when there is no box,
        // and none when the box is drawn.
        if (!mUseBackground) {
            mTextPaint.setShadowLayer(0.5f, 0.5f, 0.5f, Color.BLACK);
        } else {
            mTextPaint.setShadowLayer(0, 0, 0, 0);
        }

        // The label is laid out centred within maxTextWidth, and text wider than that wraps onto
        // more lines.
        DynamicLayout dl = new DynamicLayout(mLabel, mTextPaint, 
                        maxTextWidth,
                        Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, false);

        // The text starts 4 px below the bottom of the ring.
        int textY = ringTop + ringWidth + TEXT_PADDING;
        int textX = (getWidth() / 2) - (maxTextWidth / 2);
        // The box is drawn in a save of its own; the text's translate is undone by the last restore.
        canvas.save();
         
        if (mUseBackground) {
            RectF roundedBox = new RectF();
            roundedBox.left = 0;
            // The box is 8 px wider than the text width and 3 px taller than the laid-out text (4
            // / 2 + 1).
            roundedBox.right = maxTextWidth + TEXT_PADDING + CONTENT_HORIZONTAL_PADDING;
            roundedBox.top = 0;
            roundedBox.bottom = dl.getHeight() + (TEXT_PADDING / 2) + 1;
            // The box is centred like the text, then shifted 4 px further left, and clamped so
            // that it does not start left of the view.
            int boxX = (getWidth() / 2) - (maxTextWidth / 2) - (TEXT_PADDING / 2) - (CONTENT_HORIZONTAL_PADDING / 2);
            if (boxX < 0) boxX = 0;

            canvas.save();

            // The box top sits 2 px above the text top.
            canvas.translate(boxX, textY - (TEXT_PADDING / 2));

            canvas.drawRoundRect(roundedBox, mCornerRadius, mCornerRadius, mBackgroundPaint);
            canvas.restore();
        }

        canvas.translate(textX, textY);
        dl.draw(canvas);
        canvas.restore();
    }

    
    /**
     * Switches between the rounded background box and a text shadow, then redraws.
     */
    public void onTextBackgroundChanged(boolean useBubble) {
        mUseBackground = useBubble;
        invalidate();
    }

    /**
     * Pairs an item with the scaled copy of its icon that onDraw stacks inside the ring.
     */
    public class FolderItem {
        public Bitmap bitmap;
        public GridItem mGridItem;
    }

    @Override
    public void onTextChange(FolderView fv, String text) {
        // update the database
        String object_id = mUri.getLastPathSegment();

        ContentValues values = new ContentValues();
        values.put("object_label", text);

        mContext.getContentResolver().update(LauncherProvider.WORKSPACE_URI,
            values, "_object_id=?", new String[] { object_id });

        setLabel(text);
    }

    /**
     * Replacing the Uri changes which row id loadItemsFromDatabase, addItem and onTextChange use.
     */
    public void setUri(Uri uri) {
        mUri = uri;
    }

    public Uri getUri() {
        return mUri;
    }
}

/*
 * Runs one launcher home-screen page as a grid of four columns by four rows that holds application
 * icons, shortcuts, folders and app widgets, and keeps every placed item as a row in the
 * LauncherProvider workspace table. On the first size change the page builds its list of snap
 * rectangles, then queries its own rows and posts runnables that recreate each child view at its
 * stored cell. Long-pressing a child starts a drag through the shared DragController, and the
 * inner drag listener then updates a suggested cell and the drop-zone state while the pointer
 * moves. onDrop uses that suggestion to move items, merge them into folders, copy them in or
 * delete them, and writes the new cell back to the table. Cell sizes, snap rectangles, the widget
 * host and several service handles are static, so every page shares them and each new page
 * overwrites them.
 */
package com.miterix.launcher;

import android.app.AlertDialog;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Acts both as the drop target for drags over this page and as the drag source for its own
 * children, so onDrop can receive items from this page or from another WorkspaceView.
 */
public class WorkspaceView extends FrameLayout implements DropTarget, DragSource {
    private Context mContext;
    /**
     * Density bucket of the display in dpi. It is static and is overwritten each time a page is
     * constructed.
     */
    private static int mDisplayDensity;
    /**
     * Page index. It is written into object_workspace of every row this page inserts or moves, and
     * it filters the query in loadCellContents.
     */
    private int numWorkspace;
    private DragController mDragController;
    /**
     * Trash area that is looked up in initCellSizes. The drag listener reads its visibility and
     * onDropCompleted hides it, so it must be found before the first drag reaches this page.
     */
    private DropZone mDropZone;
    private WorkspaceDragListener mDragListener;
    /**
     * The view picked up by the current drag. Long-click handlers and onDragStart set it, and
     * onDropCompleted clears it. suggestCell and the same-page part of onDrop read it without a
     * null check on every path.
     */
    private View mDraggedCurrentView;
    /**
     * Set by setDragging and by the drag listener. onDraw paints the suggestion outline only while
     * this is true.
     */
    private boolean mDragging;
    /**
     * Set when a folder icon is clicked and a FolderOpenListener is registered, and cleared by
     * closeFolder, which hides the folder view only while this is set.
     */
    private boolean isFolderOpen;
    private static PackageManager mPackageManager;
    private FolderOpenListener mFolderOpenListener;
    private FolderView mFolderView;
    /**
     * True while the drop zone is visible and the pointer is in its strip at the top of the
     * screen. It turns onDrop into delete or uninstall handling, and onDragStart and
     * onDropCompleted reset it.
     */
    private boolean removeItem;
    /**
     * Records whether this app itself carries FLAG_SYSTEM. It is static and recomputed by every
     * constructor call.
     */
    private static boolean mSystemApplication;
    /**
     * Columns read by loadCellContents. Column indices are looked up by name after the query, so
     * the order of this array does not matter.
     */
    private static final String[] CELL_PROJECTION = new String[] {
        "_object_id",
        "object_workspace",
        "object_type",
        "object_label",
        "object_widget_id",
        "object_location_x",
        "object_location_y",
        "object_cellspan_x",
        "object_cellspan_y",
        "object_packagename",
        "object_name",
        "object_action",
        "object_mimetype",
        "object_datastring",
        "object_icon",
        "object_bundle",
    };
    /**
     * Pixel width of one grid cell, shared by all pages. Margins, snap rectangles, span
     * conversions and cell lookups all multiply or divide by it, so changing it without rebuilding
     * mTargetRects leaves the snap targets at the old size.
     */
    private static int mCellWidth = 0;
    /**
     * Pixel height of one grid cell, shared by all pages and used in the same way as mCellWidth
     * for rows.
     */
    private static int mCellHeight;
    /**
     * Makes onSizeChanged build the snap rectangles and load the rows only once per page.
     */
    private boolean initialized = false;
    /**
     * Scratch rectangle reused by suggestCell and getChildAtPosition for hit rectangles, so
     * neither method allocates during a drag.
     */
    private Rect mTmpRect = new Rect();
    /**
     * Where the current drag would land. It is null outside a drag, is created lazily by
     * onDragMove, acceptDrop or onDrop, and is cleared in onDropCompleted.
     */
    private SuggestedCell mSuggestedCell;
    /**
     * Last drag action reported to this page. onDrop branches on copy versus move using it.
     */
    private int mDragAction;
    /**
     * Stroke paint for the suggestion outline. It is static, so every page sets up the same object
     * with the same settings.
     */
    private static Paint mSuggestCellPaint = new Paint();
    private static Resources mResources;
    /**
     * Status bar heights in pixels for the low, medium, high and extra-high density buckets. The
     * constructor subtracts one of them from the display height before splitting the height into
     * four rows.
     */
    private static final int LOW_DPI_STATUS_BAR_HEIGHT = 19;
    private static final int MEDIUM_DPI_STATUS_BAR_HEIGHT = 25;
    private static final int HIGH_DPI_STATUS_BAR_HEIGHT = 38;
    private static final int XHIGH_DPI_STATUS_BAR_HEIGHT = 50;
    /**
     * Widget host shared by all pages. It is replaced by each constructor call and by
     * setAppWidgetHost, and it is used to create widget views and to release widget ids.
     */
    private static AppWidgetHost mAppWidgetHost;
    private static AppWidgetManager mAppWidgetManager;
    /**
     * Every rectangle a dragged view can snap to. Single cells come first, followed by wider and
     * taller shapes. findRect and suggestCell return the first match, so this order decides which
     * rectangle wins when several contain a point.
     */
    private static ArrayList<Rect> mTargetRects = new ArrayList<Rect>();
    /**
     * One rectangle per grid cell, in row-major order, rebuilt together with mTargetRects.
     */
    private static ArrayList<Rect> mTargetCells = new ArrayList<Rect>();
    private static DisplayMetrics mDisplayMetrics;

    /**
     * Pixel rectangle of the cell or cells a drag would land on, in this view's coordinates. x and
     * y are the top-left corner. width and height are only drawn for widgets, where the outline
     * covers the full span.
     */
    private class SuggestedCell {
        public int height = 0;
        public int width = 0;
        public int y = 0;
        public int x = 0;

        public SuggestedCell() {
        }
    }

    /**
     * Works out the per-cell pixel size from the display metrics, the status bar height for the
     * density bucket and the hotseat bar dimension. It also wires the background click and
     * long-click handlers. For example, an 800 px tall high-density screen with an 80 px hotseat
     * bar gives 800 - 38 - 80 = 682 px, split into four rows of 170 px each.
     */
    public WorkspaceView(Context context, AppWidgetHost host, int screen) {
        super(context);

        // Reads this app's own flags. The result lands in the static mSystemApplication field,
        // which every page overwrites.
        final int appFlags = context.getApplicationInfo().flags;
        if ((appFlags & ApplicationInfo.FLAG_SYSTEM) == 0) {
            mSystemApplication = false;
        } else {
            mSystemApplication = true;
        }

        mContext = context;
        mResources = mContext.getResources();
        mAppWidgetHost = host;
        numWorkspace = screen;

        // Determine the statusbar height for the right calculations of
        // cell-sizes
        mDisplayMetrics = getResources().getDisplayMetrics();
        mDisplayDensity = mDisplayMetrics.densityDpi;
        int statusbarheight;
        // Only the four listed buckets are mapped. Any other densityDpi value falls through to the
        // medium height of 25 px.
        switch (mDisplayMetrics.densityDpi) {
            case DisplayMetrics.DENSITY_HIGH:
                statusbarheight = HIGH_DPI_STATUS_BAR_HEIGHT;
                break;
            case DisplayMetrics.DENSITY_LOW:
                statusbarheight = LOW_DPI_STATUS_BAR_HEIGHT;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                statusbarheight = MEDIUM_DPI_STATUS_BAR_HEIGHT;
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                statusbarheight = XHIGH_DPI_STATUS_BAR_HEIGHT;
                break;
            default:
                statusbarheight = MEDIUM_DPI_STATUS_BAR_HEIGHT;
        }
        final int hotseatbarheight = mResources
                .getDimensionPixelSize(R.dimen.hotseatbar_height);
        // Vertical space left for the grid once the status bar and the hotseat bar are taken off.
        final int workspaceheight = mDisplayMetrics.heightPixels
                - statusbarheight - hotseatbarheight;
        // Integer division, so any leftover pixels stay unused at the right edge. For example,
        // 1080 px gives 270 px columns, and 1081 px gives the same 270 px with one pixel left
        // over.
        mCellWidth = mDisplayMetrics.widthPixels / 4;
        mCellHeight = workspaceheight / 4;
        // Listener for drag events
        mDragListener = new WorkspaceDragListener();

        // FrameLayout skips onDraw by default. This call is needed so the drop suggestion outline
        // in onDraw is painted.
        setWillNotDraw(false);

        // Used for drawing a target-rectangle when dragging icons
        mSuggestCellPaint.setAntiAlias(true);
        mSuggestCellPaint.setColor(getResources().getColor(
                R.color.dim_holo_light_blue));
        mSuggestCellPaint.setStyle(Paint.Style.STROKE);
        mSuggestCellPaint.setStrokeWidth(2.0f);

        // hide the keyboard of a possibly open folder
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mFolderView is only found in initCellSizes, so a click that comes before the
                // first size change finds it null and does nothing.
                if (mFolderView != null) {
                    mFolderView.onKeyboardHidden();
                }
            }
        });

        mAppWidgetManager = AppWidgetManager.getInstance(mContext);
        mPackageManager = mContext.getPackageManager();
        // A long press on empty space opens the shortcut dialog. Returning false reports the long
        // click as not consumed.
        setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                ShortcutDialog shortcut = new ShortcutDialog(mContext);
                shortcut.show();
                return false;
            }
        });
    }

    /**
     * Reads all rows for this page and turns each into a child view. The view work runs in posted
     * runnables, so children are added on a later turn of the message queue and not inside the
     * onSizeChanged call that triggers the load. Stored positions are cell columns and rows, and
     * the load methods multiply them by the cell size. Rows of any type other than widget,
     * application, shortcut or folder are skipped.
     */
    private void loadCellContents() {
        // get all items for this workspace
        final Cursor itemCursor = mContext.getContentResolver().query(
                LauncherProvider.WORKSPACE_URI, CELL_PROJECTION,
                "object_workspace=?",
                new String[] {
                    String.valueOf(numWorkspace)
                }, null);

        // A null cursor is only logged, so the page stays empty.
        if (itemCursor != null) {
            if (itemCursor.getCount() > 0) {
                // Get field-ids
                final int field_object_id = itemCursor
                        .getColumnIndex("_object_id");
                final int field_widget_id = itemCursor
                        .getColumnIndex("object_widget_id");
                final int field_item_type = itemCursor
                        .getColumnIndex("object_type");
                final int field_cellspan_x = itemCursor
                        .getColumnIndex("object_cellspan_x");
                final int field_cellspan_y = itemCursor
                        .getColumnIndex("object_cellspan_y");
                final int field_location_x = itemCursor
                        .getColumnIndex("object_location_x");
                final int field_location_y = itemCursor
                        .getColumnIndex("object_location_y");
                final int field_packagename = itemCursor
                        .getColumnIndex("object_packagename");
                final int field_label = itemCursor
                        .getColumnIndex("object_label");
                final int field_action = itemCursor
                        .getColumnIndex("object_action");
                final int field_name = itemCursor
                        .getColumnIndex("object_name");
                final int field_datastring = itemCursor
                        .getColumnIndex("object_datastring");
                final int field_icon = itemCursor
                        .getColumnIndex("object_icon");
                final int field_bundle = itemCursor
                        .getColumnIndex("object_bundle");
                final int field_mimetype = itemCursor
                        .getColumnIndex("object_mimetype");

                // The do/while loop can read the first row directly because the count was checked
                // to be above zero.
                itemCursor.moveToFirst();
                do {
                    final String type = itemCursor
                            .getString(field_item_type);
                    final int object_id = itemCursor.getInt(field_object_id);
                    final int location_x = itemCursor
                            .getInt(field_location_x);
                    final int location_y = itemCursor
                            .getInt(field_location_y);
                    Runnable r = null;
                    // The widget's provider info is looked up only when the runnable runs. If the
                    // widget id no longer has a provider, the row is deleted and no view is
                    // created.
                    if (type.equals("widget")) {
                        final int widget_id = itemCursor
                                .getInt(field_widget_id);
                        final int cellspan_x = itemCursor
                                .getInt(field_cellspan_x);
                        final int cellspan_y = itemCursor
                                .getInt(field_cellspan_y);
                        r = new Runnable() {

                            @Override
                            public void run() {
                                final AppWidgetProviderInfo info =
                                        mAppWidgetManager
                                                .getAppWidgetInfo(widget_id);
                                if (info != null) {
                                    // Every child built from a row carries the Uri
                                    // "workspace/<id>". Later updates and deletes take the row id
                                    // back out of it with getLastPathSegment.
                                    final Uri uri =
                                            Uri.parse("workspace/"
                                                    + object_id);
                                    // register is false, so the stored column and row are
                                    // multiplied by the cell size instead of being used as pixels,
                                    // and no new row is inserted.
                                    addApplicationWidget(info, uri,
                                            widget_id, false, location_x,
                                            location_y, new int[] {
                                                    cellspan_x, cellspan_y
                                            });
                                } else {
                                    mContext.getContentResolver().delete(
                                            LauncherProvider.WORKSPACE_URI,
                                            "_object_id=?", new String[] {
                                                    String
                                                            .valueOf(object_id)
                                            });
                                }
                            }
                        };
                        post(r);
                    } else if (type.equals("application")) {
                        final String packageName = itemCursor
                                .getString(field_packagename);
                        // The package lookup runs right away on the loading pass. A package that
                        // is no longer installed raises NameNotFoundException and has its row
                        // deleted below, so it does not come back on the next load.
                        try {
                            final ApplicationInfo info = mPackageManager
                                    .getApplicationInfo(packageName,
                                            PackageManager.GET_META_DATA);
                            if (info != null) {
                                // The GridItem is built during the query loop. Only creating and
                                // attaching the IconTextView is deferred to the posted runnable.
                                final GridItem item = new GridItem(
                                        mContext, info);
                                final Uri uri =
                                        Uri.parse("workspace/" + object_id);
                                item.setUri(uri);
                                r = new Runnable() {

                                    @Override
                                    public void run() {
                                        loadApplicationFromDatabase(
                                                location_x, location_y,
                                                item);
                                    }
                                };
                                post(r);
                            } else {
                                // application can't be found, delete from
                                // database
                                mContext.getContentResolver().delete(
                                        LauncherProvider.WORKSPACE_URI,
                                        "_object_id=?", new String[] {
                                                String.valueOf(object_id)
                                        });
                                Log.e(getClass().toString(), "Workspace #"
                                        + numWorkspace
                                        + ": No application info found for app id #"
                                        + object_id
                                        + ", deleting app from workspace");
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            // package is not installed anymore, delete from
                            // database
                            mContext.getContentResolver().delete(
                                    LauncherProvider.WORKSPACE_URI,
                                    "_object_id=?", new String[] {
                                            String.valueOf(object_id)
                                    });
                            Log.e(getClass().toString(), "Workspace #"
                                    + numWorkspace
                                    + ": No application info found for app id #"
                                    + object_id
                                    + ", deleting app from workspace");
                        }
                    } else if (type.equals("shortcut")) {
                        final String action = itemCursor
                                .getString(field_action);
                        final String name = itemCursor
                                .getString(field_name);
                        final String packageName = itemCursor
                                .getString(field_packagename);
                        final String mimetype = itemCursor
                                .getString(field_mimetype);
                        final String datastring = itemCursor
                                .getString(field_datastring);
                        final String label = itemCursor
                                .getString(field_label);
                        // The icon blob is decoded straight into a bitmap, and the extras blob is
                        // the marshalled Parcel that addShortcutItem writes. A shortcut row is
                        // expected to carry an icon, since bmp.length is read without a null
                        // check.
                        final byte[] bmp = itemCursor.getBlob(field_icon);
                        final byte[] bundleData = itemCursor
                                .getBlob(field_bundle);
                        Bundle extras = null;
                        if (bundleData != null) {
                            Parcel p = Parcel.obtain();
                            p.unmarshall(bundleData, 0, bundleData.length);
                            // Unmarshalling fills the parcel, and the read position has to be set
                            // back to the start of the buffer before readBundle can read the
                            // bundle.
                            p.setDataPosition(0);
                            extras = p.readBundle();
                            p.recycle();
                        }
                        final GridItem item = new GridItem(
                                BitmapFactory.decodeByteArray(bmp, 0,
                                        bmp.length, null), action,
                                packageName, name, datastring, extras,
                                mimetype, label);
                        Uri uri = Uri.parse("workspace/" + object_id);
                        item.setUri(uri);
                        r = new Runnable() {

                            @Override
                            public void run() {
                                loadShortcutItem(location_x, location_y,
                                        item);
                            }
                        };
                        post(r);
                    } else if (type.equals("folder")) {
                        final String label = itemCursor
                                .getString(field_label);
                        final Uri uri = Uri.parse("workspace/" + object_id);
                        r = new Runnable() {

                            @Override
                            public void run() {
                                createFolderFromDatabase(location_x,
                                        location_y, uri, label);
                            }
                        };
                        post(r);
                    }
                } while (itemCursor.moveToNext());
            }
            // The cursor is closed once every row has been dispatched. The posted runnables
            // capture copied values, not the cursor.
            itemCursor.close();
            itemCursor.deactivate();
        } else {
            Log.e(getClass().toString(), "Workspace #" + numWorkspace
                    + ": No cursor");
        }
    }

    /**
     * Places a folder icon from a stored row. x and y are the cell column and row. A click opens
     * the page's shared FolderView with this folder's items, and a long click starts a move drag
     * with the folder view as the drag info.
     */
    private void createFolderFromDatabase(int x, int y, Uri uri, String label) {
        final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                mCellWidth, mCellHeight);
        lp.leftMargin = mCellWidth * x;
        lp.topMargin = mCellHeight * y;
        final FolderIconView fiv = new FolderIconView(mContext, uri);
        fiv.setLayoutParams(lp);
        fiv.setLabel(label);
        addView(fiv);
        // The folder is added to this page before its items are loaded from the database.
        fiv.loadItemsFromDatabase();
        fiv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final FolderIconView fiv = (FolderIconView) v;
                // The open flag and the listener callback depend on a registered listener, but the
                // folder view is shown either way. mFolderView must already have been found by
                // initCellSizes.
                if (mFolderOpenListener != null) {
                    isFolderOpen = true;
                    mFolderOpenListener.folderOpened();
                }
                // Links the folder view's title editing back to this icon, so a rename is applied
                // to the clicked folder.
                mFolderView.setOnTextChangeListener(fiv);
                mFolderView.setItems(fiv.getItems());
                mFolderView.setText(fiv.getLabel());
                mFolderView.setVisibility(View.VISIBLE);
            }
        });
        fiv.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                mDraggedCurrentView = v;
                mDragController.startDrag(v, WorkspaceView.this, v,
                        DragController.DRAG_ACTION_MOVE);
                return true;
            }
        });
    }

    /**
     * Gather the measurements of the cells/grids and store them in mTargetRects<br>
     * 
     * This is used while drag'n'drop when the dragged view is larger than one
     * cell <br>
     * This allows the workspace to be used as a grid
     */
    public void initCellSizes() {
        // Both lists are static and shared by every page, so each call empties and rebuilds them
        // from the current cell size.
        mTargetRects.clear();
        mTargetCells.clear();
        // The shapes are added smallest-first: single cells, then spans one to four cells wide and
        // one to four cells high, ending with the whole grid. For an icon inside the grid, the
        // first rectangle that contains it is therefore a single cell.
        if (mTargetRects.isEmpty()) {
            // single cells
            for (int y = 0; y < 4; y++) {
                for (int x = 0; x < 4; x++) {
                    final Rect r = new Rect();
                    r.left = mCellWidth * x;
                    r.top = mCellHeight * y;
                    r.right = r.left + mCellWidth;
                    r.bottom = r.top + mCellHeight;
                    mTargetRects.add(r);
                }
            }

            // two cells wide, one cell high
            for (int y = 0; y < 4; y++) {
                // x stops at 2 so that a rectangle two cells wide still ends inside the four
                // columns. At x = 2 it covers columns 2 and 3.
                for (int x = 0; x < 3; x++) {
                    final Rect r = new Rect();
                    r.left = mCellWidth * x;
                    r.top = mCellHeight * y;
                    r.right = r.left + (mCellWidth * 2);
                    r.bottom = r.top + mCellHeight;
                    mTargetRects.add(r);
                }
            }

            // three cells wide, one cell high
            for (int y = 0; y < 4; y++) {
                for (int x = 0; x < 2; x++) {
                    final Rect r = new Rect();
                    r.left = mCellWidth * x;
                    r.top = mCellHeight * y;
                    r.right = r.left + (mCellWidth * 3);
                    r.bottom = r.top + mCellHeight;
                    mTargetRects.add(r);
                }
            }

            // four cells wide, one cell high
            for (int y = 0; y < 4; y++) {
                // A span four cells wide can only start at column 0, so each row gets one
                // rectangle.
                final Rect r = new Rect();
                r.left = 0;
                r.top = mCellHeight * y;
                r.right = r.left + (mCellWidth * 4);
                r.bottom = r.top + mCellHeight;
                mTargetRects.add(r);
            }

            // two cells wide, two cells high
            for (int y = 0; y < 3; y++) {
                // y stops at 2 because a rectangle two rows high starting at row 2 already reaches
                // the bottom row.
                for (int x = 0; x < 3; x++) {
                    final Rect r = new Rect();
                    r.left = mCellWidth * x;
                    r.top = mCellHeight * y;
                    r.right = r.left + (mCellWidth * 2);
                    r.bottom = r.top + (mCellHeight * 2);
                    mTargetRects.add(r);
                }
            }

            // three cells wide, two cells high
            for (int y = 0; y < 3; y++) {
                for (int x = 0; x < 2; x++) {
                    final Rect r = new Rect();
                    r.left = mCellWidth * x;
                    r.top = mCellHeight * y;
                    r.right = r.left + (mCellWidth * 3);
                    r.bottom = r.top + (mCellHeight * 2);
                    mTargetRects.add(r);
                }
            }

            // four cells wide, two cells high
            for (int y = 0; y < 3; y++) {
                for (int x = 0; x < 3; x++) {
                    final Rect r = new Rect();
                    r.left = 0;
                    r.top = mCellHeight * y;
                    r.right = r.left + (mCellWidth * 4);
                    r.bottom = r.top + (mCellHeight * 2);
                    mTargetRects.add(r);
                }
            }

            // two cells wide, three cells high
            for (int y = 0; y < 2; y++) {
                for (int x = 0; x < 3; x++) {
                    final Rect r = new Rect();
                    r.left = mCellWidth * x;
                    r.top = mCellHeight * y;
                    r.right = r.left + (mCellWidth * 2);
                    r.bottom = r.top + (mCellHeight * 3);
                    mTargetRects.add(r);
                }
            }

            // three cells wide, three cells high
            for (int y = 0; y < 2; y++) {
                for (int x = 0; x < 2; x++) {
                    final Rect r = new Rect();
                    r.left = mCellWidth * x;
                    r.top = mCellHeight * y;
                    r.right = r.left + (mCellWidth * 3);
                    r.bottom = r.top + (mCellHeight * 3);
                    mTargetRects.add(r);
                }
            }

            // four cells wide, three cells high
            for (int y = 0; y < 2; y++) {
                final Rect r = new Rect();
                r.left = 0;
                r.top = mCellHeight * y;
                r.right = r.left + (mCellWidth * 4);
                r.bottom = r.top + (mCellHeight * 3);
                mTargetRects.add(r);
            }

            // two cells wide, four cells high
            for (int x = 0; x < 3; x++) {
                final Rect r = new Rect();
                r.left = mCellWidth * x;
                r.top = 0;
                r.right = r.left + (mCellWidth * 2);
                r.bottom = r.top + (mCellHeight * 4);
                mTargetRects.add(r);
            }

            // three cells wide, four cells high
            for (int x = 0; x < 2; x++) {
                final Rect r = new Rect();
                r.left = mCellWidth * x;
                r.top = 0;
                r.right = r.left + (mCellWidth * 3);
                r.bottom = r.top + (mCellHeight * 4);
                mTargetRects.add(r);
            }

            // the whole workspace
            final Rect r = new Rect();
            r.left = 0;
            r.top = 0;
            r.right = r.left + (mCellWidth * 4);
            r.bottom = r.top + (mCellHeight * 4);
            mTargetRects.add(r);
        }

        // One rectangle per cell, built row by row, so index = row * 4 + column. For example,
        // column 1 of row 2 is entry 9.
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 4; x++) {
                final Rect cell = new Rect();
                cell.left = mCellWidth * x;
                cell.top = mCellHeight * y;
                cell.right = cell.left + mCellWidth;
                cell.bottom = cell.top + mCellHeight;
                mTargetCells.add(cell);
            }
        }

        // Find the DropZone-View for future use
        mDropZone = (DropZone) ((ViewGroup) getParent().getParent())
                .findViewById(R.id.droparea);
        // Both lookups go through the parent's parent, which must be a ViewGroup that holds the
        // drop area and the folder view. This is why the method only runs once the page is
        // attached and sized.
        mFolderView = (FolderView) ((ViewGroup) getParent().getParent())
                .findViewById(R.id.folderview);
    }

    /**
     * In landscape the pager stands beside the hotseat, and its four columns and four rows fill
     * the pager. Portrait keeps the cells that the constructor works out.
     */
    public void onOrientationChanged(WorkspaceViewPager pager, int orientation) {
        // Only the static cell sizes change here. The snap rectangles built by initCellSizes keep
        // the old size until that method runs again. In portrait nothing changes.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mCellWidth = pager.getWidth() / 4;
            mCellHeight = pager.getHeight() / 4;
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Runs on the first size change only, when the page is attached and its parent chain
        // exists for the view lookups. Later size changes neither rebuild the rectangles nor
        // reload the rows.
        if (!initialized) {
            initCellSizes();
            loadCellContents();
            initialized = true;
        }
    }

    /**
     * This makes sure all generated layouts are exactly at their grid-position
     */
    @Override
    public void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Re-centres each child inside the smallest snap rectangle that holds its bounds, after
        // the FrameLayout pass has placed it by its margins.
        final int childCount = getChildCount();
        if (childCount > 0) {
            for (int i = 0; i < childCount; i++) {
                final View child = getChildAt(i);
                final FrameLayout.LayoutParams p = (LayoutParams) child
                        .getLayoutParams();
                final int tmpWidth;
                final int tmpHeight;
                // Icons and folders are always treated as one cell, whatever their measured size.
                // Other children, such as widgets, keep their current width and height.
                if ((child instanceof FolderIconView)
                        || (child instanceof IconTextView)) {
                    tmpWidth = mCellWidth;
                } else {
                    tmpWidth = child.getWidth();
                }
                if ((child instanceof FolderIconView)
                        || (child instanceof IconTextView)) {
                    tmpHeight = mCellHeight;
                } else {
                    tmpHeight = child.getHeight();
                }

                // Searches with the child's margin box. For example, with 120 × 170 cells, a
                // widget 240 × 170 px at margins (120, 0) fits no single cell but does fit the
                // two-wide rectangle (120, 0, 360, 170), so it is laid out centred on (240, 85).
                final Rect childRect = findRect(p.leftMargin, p.topMargin,
                        p.leftMargin + tmpWidth, p.topMargin + tmpHeight);
                // When no rectangle contains the child, it keeps the position from the FrameLayout
                // pass.
                if (childRect != null) {
                    final int centerX = childRect.centerX();
                    final int centerY = childRect.centerY();
                    final int l = centerX - (tmpWidth / 2);
                    final int t = centerY - (tmpHeight / 2);
                    final int r = centerX + (tmpWidth / 2);
                    final int b = centerY + (tmpHeight / 2);
                    child.layout(l, t, r, b);
                }
            }
        }
    }

    /**
     * Besides the superclass behaviour, this sets every child's clickable state to the same flag.
     */
    @Override
    public void setChildrenDrawnWithCacheEnabled(boolean enabled) {
        super.setChildrenDrawnWithCacheEnabled(enabled);
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View view = getChildAt(i);
            view.setClickable(enabled);
        }
    }

    /**
     * Builds a drawing cache for each child and sets each child's cache flag. The superclass
     * method is not called here.
     */
    @Override
    public void setChildrenDrawingCacheEnabled(boolean enabled) {
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View view = getChildAt(i);
            view.buildDrawingCache(true);
            view.setDrawingCacheEnabled(enabled);
        }
    }

    /**
     * Returns the first rectangle in mTargetRects that fully encloses the given edges, with shared
     * edges counting as inside. It returns null when none does, for example for a box that sticks
     * out past the grid.
     */
    public Rect findRect(int left, int top, int right, int bottom) {
        final int size = mTargetRects.size();
        Rect r;
        for (int i = 0; i < size; i++) {
            r = mTargetRects.get(i);
            if (r.contains(left, top, right, bottom)) {
                return r;
            }
        }
        return null;
    }

    public int getCellWidth() {
        return mCellWidth;
    }

    public int getCellHeight() {
        return mCellHeight;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The outline is painted only while a drag is running and a suggestion exists. A widget
        // gets its full suggested span inset by 10 px on every side. Other views get a square
        // whose side is half the cell width, offset by a quarter of the cell width on both axes.
        // With 120 px cells, that square runs from x + 30 to x + 90 and from y + 30 to y + 90.
        if ((mSuggestedCell != null) && mDragging) {
            if (mDraggedCurrentView instanceof LauncherAppWidgetHostView) {
                final int x = mSuggestedCell.x;
                final int y = mSuggestedCell.y;
                canvas.drawRect(x + 10, y + 10,
                        (mSuggestedCell.width) + x - 10,
                        (mSuggestedCell.height) + y - 10, mSuggestCellPaint);
            } else {
                final int x = mSuggestedCell.x + (mCellWidth / 4);
                final int y = mSuggestedCell.y + (mCellWidth / 4);
                canvas.drawRect(x, y, (mCellWidth / 2) + x,
                        (mCellWidth / 2) + y, mSuggestCellPaint);
            }
        }
    }

    /**
     * Rounds a size up to a whole number of cells on each axis. Exact multiples stay as they are,
     * and anything beyond four cells is left unchanged. With 120 px cells, a width of 100 becomes
     * 120, 130 becomes 240, 240 stays 240, and 500 stays 500.
     */
    private int[] correctCellSize(int width, int height) {
        final int[] wh = new int[2];
        int w = width;
        int h = height;

        if (w < mCellWidth) {
            w = mCellWidth;
        }
        if ((w > mCellWidth) && (w < mCellWidth * 2)) {
            w = mCellWidth * 2;
        }
        if ((w > mCellWidth * 2) && (w < mCellWidth * 3)) {
            w = mCellWidth * 3;
        }
        if ((w > mCellWidth * 3) && (w < mCellWidth * 4)) {
            w = mCellWidth * 4;
        }

        if (h < mCellHeight) {
            h = mCellHeight;
        }
        if ((h > mCellHeight) && (h < mCellHeight * 2)) {
            h = mCellHeight * 2;
        }
        if ((h > mCellHeight * 2) && (h < mCellHeight * 3)) {
            h = mCellHeight * 3;
        }
        if ((h > mCellHeight * 3) && (h < mCellHeight * 4)) {
            h = mCellHeight * 4;
        }

        wh[0] = w;
        wh[1] = h;
        return wh;
    }

    /**
     * Updates mSuggestedCell for a pointer at (x, y) in this view's coordinates. mSuggestedCell
     * and mDraggedCurrentView must already be set. If no rectangle qualifies, the previous
     * suggestion is kept and nothing is redrawn.
     */
    public void suggestCell(int x, int y) {
        final int size = mTargetRects.size();
        Rect r;
        Rect dragRect = null;
        final int dragWidth = mDraggedCurrentView.getWidth();
        final int dragHeight = mDraggedCurrentView.getHeight();
        final int[] dragSize;
        // Folders and icons always occupy a single cell, other views are
        // rounded up to whole cells
        if ((mDraggedCurrentView instanceof FolderIconView)
                || (mDraggedCurrentView instanceof IconTextView)) {
            dragSize = new int[] {
                    mCellWidth, mCellHeight
            };
        } else {
            dragSize = correctCellSize(dragWidth, dragHeight);
        }

        // A one-cell-wide view that is not a widget snaps to the first rectangle under the
        // pointer. Single cells come first in mTargetRects, so this is the cell under the pointer,
        // and a point outside the grid matches nothing.
        if ((dragSize[0] == mCellWidth)
                && !(mDraggedCurrentView instanceof LauncherAppWidgetHostView)) {
            for (int i = 0; i < size; i++) {

                r = mTargetRects.get(i);

                if (r.contains(x, y)) {
                    mSuggestedCell.x = r.left;
                    mSuggestedCell.y = r.top;
                    mSuggestedCell.width = dragSize[0];
                    mSuggestedCell.height = dragSize[1];
                    invalidate();
                    return;
                }
            }
        } else {
            boolean suggest = true;
            for (int i = 0; i < size; i++) {
                r = mTargetRects.get(i);
                // Larger views need a rectangle of exactly their rounded size that also contains
                // the pointer. For a 2 × 1 widget, that is the first two-wide, one-high rectangle
                // under the pointer.
                if (r.contains(x, y) && r.width() == dragSize[0] && r.height() == dragSize[1]) {
                    dragRect = r;
                    break;
                }
            }
            if (dragRect != null) {
                final int numChilds = getChildCount();
                View child;
                Rect targetRect;
                for (int i = 0; i < numChilds; i++) {
                    child = getChildAt(i);
                    // Skips the dragged view itself by comparing ids. Widgets get a random id when
                    // created, so a widget that overlaps its own old place does not block itself.
                    if (child.getId() != this.mDraggedCurrentView.getId()) {
                        targetRect = this.mTmpRect;
                        child.getHitRect(targetRect);
                        if (Rect.intersects(targetRect, dragRect)) {
                            suggest = false;
                            break;
                        }
                    }
                }
            } else {
                suggest = false;
            }

            // A rectangle that overlaps any other child, or no matching rectangle at all, leaves
            // the previous suggestion in place.
            if (suggest) {
                mSuggestedCell.x = dragRect.left;
                mSuggestedCell.y = dragRect.top;
                mSuggestedCell.width = dragSize[0];
                mSuggestedCell.height = dragSize[1];
                invalidate();
            }
        }
    }

    public void setFolderOpenListener(FolderOpenListener fl) {
        mFolderOpenListener = fl;
    }

    /**
     * Converts a widget's minimum size into cell spans, using the smaller of the two
     * workspace_cell dimensions for both axes. Exact multiples still gain a cell. With an 80 px
     * dimension, 100 px gives (100 + 80) / 80 = 2, 160 px gives 3, and 0 px gives 1.
     */
    private int[] rectToCell(int width, int height) {
        // Always assume we're working with the smallest span to make sure we
        // reserve enough space in both orientations.
        final Resources resources = getResources();
        final int actualWidth = resources
                .getDimensionPixelSize(R.dimen.workspace_cell_width);
        final int actualHeight = resources
                .getDimensionPixelSize(R.dimen.workspace_cell_height);
        final int smallerSize = Math.min(actualWidth, actualHeight);

        // Always round up to next largest cell
        int spanX = (width + smallerSize) / smallerSize;
        int spanY = (height + smallerSize) / smallerSize;

        return new int[] {
                spanX, spanY
        };
    }

    /**
     * Maps a pixel point to a cell column and row. Before the page is measured it returns (0, 0).
     * With a measured width of 480 and 120 px cells there are four columns, and x = 250 lands in
     * column 2.
     */
    private int[] getCellPosition(int x, int y) {
        if (getMeasuredWidth() == 0) {
            return new int[] {
                    0, 0
            };
        }
        // The number of columns and rows comes from the measured size, so a page smaller than one
        // cell yields zero columns and index 0.
        final int numCellsX = getMeasuredWidth() / mCellWidth;
        final int numCellsY = getMeasuredHeight() / mCellHeight;

        // positions outside the grid end up in the last cell
        int indexX = 0;
        int indexY = 0;
        for (int i = 0; i < numCellsX; i++) {
            indexX = i;
            if ((x >= mCellWidth * i)
                    && (x < mCellWidth * i + mCellWidth)) {
                break;
            }
        }
        for (int i = 0; i < numCellsY; i++) {
            indexY = i;
            if ((y >= mCellHeight * i)
                    && (y < mCellHeight * i + mCellHeight)) {
                break;
            }
        }
        return new int[] {
                indexX, indexY
        };
    }

    /**
     * 
     * @param info the AppWidgetProviderInfo to use for this widget
     * @param myUri the Uri to use to retrieve this widget from database
     * @param appWidgetId the id of this widget
     * @param register true if widget should be registered in the database
     * @param x the horizontal location, in pixels when registering, otherwise
     *            the cell column
     * @param y the vertical location, in pixels when registering, otherwise
     *            the cell row
     * @param cellspan the stored number of horizontal and vertical cells
     */
    public void addApplicationWidget(AppWidgetProviderInfo info, Uri myUri,
            int appWidgetId, boolean register, int x, int y, int[] cellspan) {
        // Creates the host view through the shared widget host and binds it to appWidgetId before
        // adding it to this page.
        final LauncherAppWidgetHostView hostView = (LauncherAppWidgetHostView) mAppWidgetHost
                .createView(mContext, appWidgetId, info);
        hostView.setAppWidget(appWidgetId, info);
        // The on-screen size comes from the provider's minimum size through rectToCell, multiplied
        // by the current cell size. It does not come from the cellspan argument.
        int w = info.minWidth;
        int h = info.minHeight;
        int spans[] = rectToCell(w, h);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                spans[0] * mCellWidth, spans[1] * mCellHeight);
        if (register) {
            params.leftMargin = x;
            params.topMargin = y;
        } else {
            params.leftMargin = mCellWidth * x;
            params.topMargin = mCellHeight * y;
        }
        addView(hostView, params);
        hostView.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                mDraggedCurrentView = view;
                mDragController.startDrag(view, WorkspaceView.this, view,
                        DragController.DRAG_ACTION_MOVE);
                return true;
            }
        });

        // A random id derived from a UUID hash. suggestCell compares ids to tell the dragged
        // widget apart from the other children.
        final int uuid = UUID.randomUUID().toString().hashCode();
        hostView.setId(uuid);
        // A new widget gets a row whose location is its pixel position converted to a cell, and
        // the inserted Uri becomes its tag. A loaded widget reuses the Uri of its stored row.
        // Later moves and deletes read the Uri from the tag.
        if (register) {
            final int[] position = getCellPosition(x, y);
            ContentValues values = new ContentValues();
            values.put("object_type", "widget");
            values.put("object_packagename", info.provider.getPackageName());
            values.put("object_widget_id", hostView.getAppWidgetId());
            values.put("object_workspace", numWorkspace);
            values.put("object_location_x", position[0]);
            values.put("object_location_y", position[1]);
            values.put("object_cellspan_x", spans[0]);
            values.put("object_cellspan_y", spans[1]);
            Uri uri = mContext.getContentResolver().insert(
                    LauncherProvider.WORKSPACE_URI, values);
            hostView.setTag(uri);
        } else {
            hostView.setTag(myUri);
        }
    }

    /**
     * Asks before uninstalling pkg. A package whose launch activity cannot be resolved returns
     * without a dialog. An app flagged as system only gets an error dialog. Any other app gets a
     * yes/no dialog, and yes starts the platform ACTION_DELETE flow for a package: Uri.
     */
    private void requestPackageRemove(final String pkg) {

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        Intent intent = mPackageManager.getLaunchIntentForPackage(pkg);
        int flags = -1;
        try {
            flags = mPackageManager.getActivityInfo(intent.getComponent(),
                    PackageManager.GET_META_DATA).applicationInfo.flags;
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        // FLAG_SYSTEM is the lowest bit of the flags, so comparing the masked value with 1 tests
        // that bit.
        final boolean isSystemApplication = (flags & ApplicationInfo.FLAG_SYSTEM) == 1;

        if (isSystemApplication) {
            builder.setMessage(
                    mResources.getString(R.string.uninstall_message_forbidden))
                    .setCancelable(false)
                    .setPositiveButton(
                            mResources.getString(android.R.string.ok),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int id) {
                                    // close the dialog
                                    dialog.cancel();
                                }
                            }).setCancelable(true)
                    .setTitle(mResources.getString(R.string.uninstall_error));
        } else {

            builder.setMessage(
                    mResources.getString(R.string.uninstall_request))
                    .setCancelable(false)
                    .setPositiveButton(
                            mResources.getString(android.R.string.yes),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int id) {

                                    final Uri packageURI = Uri
                                            .parse("package:" + pkg);
                                    final Intent uninstallIntent = new Intent(
                                            Intent.ACTION_DELETE, packageURI);
                                    mContext.startActivity(uninstallIntent);
                                }
                            })
                    .setNegativeButton(
                            mResources.getString(android.R.string.no),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int id) {
                                    // close the dialog
                                    dialog.cancel();
                                }
                            }).setCancelable(true)
                    .setTitle(mResources.getString(R.string.remove_app));
        }

        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Decides whether a drop is allowed at the current suggestion. When no suggestion exists yet,
     * one is computed from the drop point. Drops onto the drop zone are always accepted.
     */
    @Override
    public boolean acceptDrop(DragSource source, int dropX, int dropY,
            int xOffset, int yOffset, DragView dragView, Object dragInfo,
            int dragAction) {
        boolean success = true;
        mDragAction = dragAction;
        if (mSuggestedCell == null) {
            mSuggestedCell = new SuggestedCell();
            suggestCell(dropX, dropY);
        }
        if (!removeItem) {
            final int x = mSuggestedCell.x;
            final int y = mSuggestedCell.y;

            // Checks the view under the suggestion's top-left corner. A widget blocks every drop
            // there, and an icon or folder blocks a dropped widget. The only exception is when the
            // view on that place is the dragged object itself.
            final View childOnPlace = getChildAtPosition(x, y);
            // allow drop targets only when location is free, or on a non-widget
            // view
            if ((childOnPlace instanceof LauncherAppWidgetHostView)
                    || ((childOnPlace instanceof FolderIconView) && (dragInfo instanceof LauncherAppWidgetHostView))
                    || ((childOnPlace instanceof IconTextView) && (dragInfo instanceof LauncherAppWidgetHostView))) {
                success = false;
                if (childOnPlace.equals(dragInfo)) {
                    // if this object dragged is the object on this place, allow
                    // drop
                    success = true;
                }
            }
        }
        return success;
    }

    /**
     * Always reports one cell at the page origin, whatever position or view is passed in.
     */
    @Override
    public Rect estimateDropLocation(DragSource source, int x, int y,
            int xOffset, int yOffset, DragView dragView, Object dragInfo,
            Rect recycle) {
        return new Rect(0, 0, mCellWidth, mCellHeight);
    }

    /**
     * Only records the drag action. Entering the page does nothing else here.
     */
    @Override
    public void onDragEnter(DragSource source, int x, int y, int xOffset,
            int yOffset, DragView dragView, Object dragInfo, int dragAction) {
        mDragAction = dragAction;
    }

    /**
     * Only records the drag action when the pointer leaves.
     */
    @Override
    public void onDragExit(DragSource source, int x, int y, int xOffset,
            int yOffset, DragView dragView, Object dragInfo, int dragAction) {
        mDragAction = dragAction;
    }

    /**
     * Only records the action. Hover feedback comes from the drag listener's onDragMove.
     */
    @Override
    public void onDragOver(DragSource source, int x, int y, int xOffset,
            int yOffset, DragView dragView, Object dragInfo, int dragAction) {
        mDragAction = dragAction;
    }

    /**
     * Carries out a drop at the suggested cell, which is given in pixels. A copy drop brings in an
     * application item. A move drop either comes from another page, comes from this page onto the
     * drop zone, or rearranges this page. Every branch that places or moves an item also writes
     * its cell and page to the database.
     */
    @Override
    public void onDrop(DragSource source, int dropX, int dropY, int xOffset,
            int yOffset, DragView dragView, Object dragInfo, int dragAction) {
        mDragAction = dragAction;
        if (mSuggestedCell == null) {
            mSuggestedCell = new SuggestedCell();
            suggestCell(dropX, dropY);
        }
        final int x = mSuggestedCell.x;
        final int y = mSuggestedCell.y;

        // For a copy drop, dragInfo must be a GridItem. Its ResolveInfo is used below to build a
        // fresh item.
        if (mDragAction == DragController.DRAG_ACTION_COPY) {
            // copy drag'n'drop
            final View childOnPlace = getChildAtPosition(x, y);
            // A copy dropped on the drop zone only asks to uninstall the item's package and
            // cancels the drag. Nothing is added to the page.
            if (removeItem) {
                if (dragInfo instanceof GridItem) {
                    requestPackageRemove(((GridItem) dragInfo).getPackageName());
                }
                mDragController.cancelDrag();
            } else {
                // Each drop gets its own item, so that it gets its own row.
                dragInfo = new GridItem(mContext, ((GridItem) dragInfo).getResolveInfo());
                // An empty place gets a new icon at the suggested pixel position, and the item is
                // registered as a new application row.
                if (childOnPlace == null) {

                    final GridItem item = (GridItem) dragInfo;
                    setupApplicationChild(x, y, item, true);
                } else {
                    if (childOnPlace instanceof FolderIconView) {

                        final GridItem item = (GridItem) dragInfo;
                        final FolderIconView fiv = (FolderIconView) childOnPlace;
                        // The item is registered before it goes into the folder, so it has a row
                        // and a Uri of its own.
                        if (item.getUri() == null) {
                            // register this item in the database if it's not
                            // registered already
                            final ContentValues values = new ContentValues();
                            final int[] position = getCellPosition(x, y);

                            values.put("object_type", "application");
                            values.put("object_packagename", item
                                    .getPackageName());
                            values.put("object_workspace", numWorkspace);
                            values.put("object_location_x", position[0]);
                            values.put("object_location_y", position[1]);
                            values.put("object_cellspan_x", 1);
                            values.put("object_cellspan_y", 1);

                            Uri uri = mContext.getContentResolver().insert(
                                    LauncherProvider.WORKSPACE_URI, values);
                            item.setUri(uri);
                        }
                        fiv.addItem(item);
                    } else {
                        if (dragInfo instanceof LauncherAppWidgetHostView) {
                            Log.e(getClass().toString(),
                                    "Widget on place found, not handled");
                        } else {
                            // Dropping onto an icon replaces that icon with a new folder in the
                            // same cell, holding both items. Both items are registered first if
                            // they have no Uri yet.
                            final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                                    mCellWidth, mCellHeight);
                            lp.leftMargin = x;
                            lp.topMargin = y;

                            final GridItem item = (GridItem) dragInfo;
                            if (item.getUri() == null) {
                                // register this item in the database if it's
                                // not registered already
                                final ContentValues values = new ContentValues();
                                final int[] position = getCellPosition(x, y);

                                values.put("object_type", "application");
                                values.put("object_packagename", item
                                        .getPackageName());
                                values.put("object_workspace", numWorkspace);
                                values.put("object_location_x", position[0]);
                                values.put("object_location_y", position[1]);
                                values.put("object_cellspan_x", 1);
                                values.put("object_cellspan_y", 1);

                                Uri uri = mContext.getContentResolver()
                                        .insert(LauncherProvider.WORKSPACE_URI, values);
                                item.setUri(uri);
                            }

                            final GridItem childItem = (GridItem) childOnPlace
                                    .getTag();
                            if (childItem.getUri() == null) {
                                // register this item in the database if it's
                                // not registered already
                                final ContentValues values = new ContentValues();
                                final int[] position = getCellPosition(x, y);

                                values.put("object_type", "application");
                                values.put("object_packagename", childItem
                                        .getPackageName());
                                values.put("object_workspace", numWorkspace);
                                values.put("object_location_x", position[0]);
                                values.put("object_location_y", position[1]);
                                values.put("object_cellspan_x", 1);
                                values.put("object_cellspan_y", 1);

                                Uri uri = mContext.getContentResolver()
                                        .insert(LauncherProvider.WORKSPACE_URI, values);
                                childItem.setUri(uri);
                            }
                            final ArrayList<GridItem> items = new ArrayList<GridItem>();
                            items.add(item);
                            items.add(childItem);
                            // Passing a null Uri makes createFolder insert a folder row for this
                            // cell. The icon's view is removed afterwards, so the cell ends up
                            // holding only the folder.
                            createFolder(items, lp, null);
                            removeView(childOnPlace);
                        }
                    }
                }
            }
        } else if (mDragAction == DragController.DRAG_ACTION_MOVE) {
            // For a move, the source is cast to WorkspaceView, and parent != this tells a drop
            // from another page apart from a drop on the same page.
            final WorkspaceView parent = (WorkspaceView) source;
            if ((parent != this)
                    && (source instanceof WorkspaceView)) {
                // a different workspace was found
                final View childOnPlace = getChildAtPosition(x, y);
                if (childOnPlace == null) {
                    if (dragInfo instanceof GridItem) {
                        // update the database - remove this item from the
                        // current workspace and place it on the new workspace
                        final GridItem item = (GridItem) dragInfo;
                        // The item keeps its Uri. Its view is removed from the source page by tag,
                        // a view is rebuilt here, and the row is then updated with this page's
                        // index and cell.
                        parent.removeChildViewByTag(item);

                        if (item.getItemType() == GridItem.ITEM_TYPE_APPLICATION) {
                            setupApplicationChild(x, y, item, false);
                        } else if (item.getItemType() == GridItem.ITEM_TYPE_SHORTCUT) {
                            // loadShortcutItem expects a cell column and row, so the pixel
                            // position is divided by the cell size. For example, x = 240 with 120
                            // px cells gives column 2.
                            loadShortcutItem(x / mCellWidth, y / mCellHeight, item);
                        }

                        updateItemInDatabase(item.getUri(), x, y);
                    } else {
                        if (dragInfo instanceof LauncherAppWidgetHostView) {
                            // The same widget view moves between pages, keeping its size and its
                            // row Uri. Its long-click handler is replaced so that later drags name
                            // this page as the source.
                            final LauncherAppWidgetHostView widget = (LauncherAppWidgetHostView) dragInfo;
                            final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                                    widget.getWidth(), widget.getHeight());
                            lp.leftMargin = x;
                            lp.topMargin = y;
                            parent.removeView(widget);
                            this.addView(widget, lp);
                            // update the listener for dragging as well
                            widget.setOnLongClickListener(new View.OnLongClickListener() {

                                @Override
                                public boolean onLongClick(View view) {
                                    mDraggedCurrentView = view;
                                    mDragController.startDrag(view,
                                            WorkspaceView.this, view,
                                            DragController.DRAG_ACTION_MOVE);
                                    return true;
                                }
                            });
                            final Uri uri = (Uri) widget.getTag();
                            updateItemInDatabase(uri, x, y);
                        } else {
                            final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                                    mCellWidth, mCellHeight);
                            lp.leftMargin = x;
                            lp.topMargin = y;
                            // A folder moved to an empty place is rebuilt as a new folder with a
                            // new row, carrying the old items and label. The old folder's row is
                            // deleted and its view removed from the source page.
                            final FolderIconView oldFolder = (FolderIconView) dragInfo;
                            final ArrayList<GridItem> items = oldFolder
                                    .getItems();
                            final FolderIconView folder = createFolder(items,
                                    lp, null);
                            folder.setLabel(((FolderIconView) dragInfo)
                                    .getLabel());
                            // delete the old folder from the database (which
                            // was removed from the previous page)
                            final String object_id = oldFolder.getUri()
                                    .getLastPathSegment();
                            mContext.getContentResolver().delete(
                                    LauncherProvider.WORKSPACE_URI,
                                    "_object_id=?",
                                    new String[] {
                                        object_id
                                    });
                            parent.removeView(oldFolder);
                        }
                    }
                } else {
                    // merge with folder on this place or create a new folder on
                    // same place
                    if (childOnPlace instanceof FolderIconView) {
                        // An item dropped on a folder is added to it, and its view is removed from
                        // the source page.
                        if (dragInfo instanceof GridItem) {
                            // this item is dropped on an old folder
                            final GridItem item = (GridItem) dragInfo;
                            ((FolderIconView) childOnPlace).addItem(item);
                            parent.removeChildViewByTag(item);
                        } else {
                            // A folder dropped on another folder hands over all its items. The
                            // dropped folder's row and view are then removed.
                            final FolderIconView fiv = (FolderIconView) childOnPlace;
                            final FolderIconView oldFolder = (FolderIconView) dragInfo;
                            final ArrayList<GridItem> items = oldFolder
                                    .getItems();
                            fiv.addItems(items);
                            // delete the old folder from the database (which
                            // was removed from the previous page)
                            final String object_id = oldFolder.getUri()
                                    .getLastPathSegment();
                            mContext.getContentResolver().delete(
                                    LauncherProvider.WORKSPACE_URI,
                                    "_object_id=?",
                                    new String[] {
                                        object_id
                                    });
                            parent.removeView(oldFolder);
                        }
                    } else {
                        // Dropping onto an icon from another page turns that spot into a new
                        // folder.
                        final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                                mCellWidth, mCellHeight);
                        lp.leftMargin = x;
                        lp.topMargin = y;
                        // Two plain items become a new folder holding both. The target icon and
                        // the dragged item's old view are removed.
                        if (dragInfo instanceof GridItem) {
                            final GridItem item = (GridItem) dragInfo;
                            final GridItem childItem = (GridItem) childOnPlace
                                    .getTag();
                            final ArrayList<GridItem> items = new ArrayList<GridItem>();
                            items.add(item);
                            items.add(childItem);
                            createFolder(items, lp, null);
                            removeView(childOnPlace);
                            parent.removeChildViewByTag(item);
                        } else {
                            if (dragInfo instanceof LauncherAppWidgetHostView) {
                                Log.e(getClass().toString(),
                                        "Widget found, not handled (2)");
                            } else {
                                // A folder dropped on an icon takes that icon's item, and is
                                // rebuilt at this spot as a new folder with its label. The old
                                // folder's row and view and the replaced icon are removed.
                                final GridItem item = (GridItem) childOnPlace
                                        .getTag();
                                final FolderIconView oldFolder = (FolderIconView) dragInfo;
                                oldFolder.addItem(item);
                                final FolderIconView folder = createFolder(
                                        oldFolder.getItems(), lp, null);
                                folder.setLabel(oldFolder.getLabel());
                                // delete the old folder from the database
                                // (which was removed from the previous page)
                                final String object_id = oldFolder.getUri()
                                        .getLastPathSegment();
                                mContext.getContentResolver().delete(
                                        LauncherProvider.WORKSPACE_URI,
                                        "_object_id=?",
                                        new String[] {
                                            object_id
                                        });
                                parent.removeView(oldFolder);
                                removeView(childOnPlace);
                            }
                        }
                    }
                }
            } else {
                // workspace on this page
                if (removeItem) {
                    // Dropped on the drop zone from this page: the dragged view is removed right
                    // away and its row deletion is posted. Widgets also release their widget id,
                    // and folders first have their items removed.
                    if (mDraggedCurrentView != null) {
                        Uri deleteuri = null;
                        if (mDraggedCurrentView instanceof LauncherAppWidgetHostView) {
                            final LauncherAppWidgetHostView widget = (LauncherAppWidgetHostView) mDraggedCurrentView;
                            final int appWidgetId = widget.getAppWidgetId();
                            deleteuri = (Uri) widget.getTag();
                            // Releases the widget id with the host before the view and row go
                            // away.
                            mAppWidgetHost.deleteAppWidgetId(appWidgetId);
                        } else {
                            if (mDraggedCurrentView instanceof IconTextView) {
                                deleteuri = ((GridItem) mDraggedCurrentView
                                        .getTag()).getUri();
                            } else {
                                if (mDraggedCurrentView instanceof FolderIconView) {
                                    final FolderIconView fiv = (FolderIconView) mDraggedCurrentView;
                                    deleteuri = fiv.getUri();
                                    // Empties the folder before its view is removed and its own
                                    // row is deleted.
                                    fiv.removeItems();
                                }
                            }
                        }
                        removeView(mDraggedCurrentView);

                        if (deleteuri != null) {
                            final Uri uri = deleteuri;
                            final Runnable deleter = new Runnable() {

                                @Override
                                public void run() {
                                    String object_id = uri.getLastPathSegment();
                                    mContext.getContentResolver().delete(
                                            LauncherProvider.WORKSPACE_URI,
                                            "_object_id=?",
                                            new String[] {
                                                object_id
                                            });
                                }
                            };
                            // The database delete runs on a later turn of the message queue, after
                            // the view has already left the page.
                            post(deleter);
                        }
                    }
                    // Clears the trash mode so the next drop on this page is handled as a normal
                    // move.
                    removeItem = false;
                } else {
                    // if the child is on a location where other objects are
                    // also, create a new folder OR drop the object on a free
                    // empty location
                    final View childOnPlace = getChildAtPosition(x, y);
                    // A same-page move without a dragged view does nothing.
                    if (mDraggedCurrentView != null) {
                        if (childOnPlace != null) {
                            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                                    mCellWidth, mCellHeight);
                            lp.leftMargin = x;
                            lp.topMargin = y;
                            // Dropping a view on its own place keeps its size, moves it to the
                            // suggested position, and updates whichever row matches its kind.
                            if (childOnPlace.equals(mDraggedCurrentView)) {
                                // the object was dropped on itself, keep its
                                // size and only update its location
                                lp = new FrameLayout.LayoutParams(
                                        mDraggedCurrentView.getWidth(),
                                        mDraggedCurrentView.getHeight());
                                lp.leftMargin = x;
                                lp.topMargin = y;
                                mDraggedCurrentView.setLayoutParams(lp);
                                if (mDraggedCurrentView instanceof LauncherAppWidgetHostView) {
                                    final Uri uri = (Uri) mDraggedCurrentView
                                            .getTag();
                                    updateItemInDatabase(uri, x, y);
                                } else {
                                    if (mDraggedCurrentView instanceof FolderIconView) {
                                        updateFolderInDatabase((FolderIconView) mDraggedCurrentView, x, y);
                                    } else {
                                        if (mDraggedCurrentView instanceof IconTextView) {
                                            updateItemInDatabase(
                                                    ((GridItem) mDraggedCurrentView
                                                            .getTag()).getUri(),
                                                    x, y);
                                        } else {
                                            Log.e(getClass().toString(),
                                                    "No Position update?");
                                        }
                                    }
                                }
                            } else {
                                // An icon dropped on a folder joins it. A folder dropped on a
                                // folder hands over its items and has its row and view removed.
                                if (childOnPlace instanceof FolderIconView) {
                                    if (dragInfo instanceof GridItem) {
                                        // this item is dropped on an old folder
                                        final GridItem item = (GridItem) dragInfo;
                                        ((FolderIconView) childOnPlace)
                                                .addItem(item);
                                        removeView(mDraggedCurrentView);
                                    } else {
                                        final FolderIconView oldFolder = (FolderIconView) dragInfo;
                                        final FolderIconView child = (FolderIconView) childOnPlace;
                                        child.addItems(oldFolder.getItems());
                                        final String object_id = oldFolder
                                                .getUri().getLastPathSegment();
                                        mContext.getContentResolver().delete(
                                                LauncherProvider.WORKSPACE_URI,
                                                "_object_id=?",
                                                new String[] {
                                                    object_id
                                                });
                                        removeView(mDraggedCurrentView);
                                        removeView(oldFolder);
                                    }
                                } else {
                                    // Two icons merge into a new folder at the target cell, and
                                    // both original views are removed.
                                    if (dragInfo instanceof GridItem) {
                                        final GridItem item = (GridItem) dragInfo;
                                        final GridItem childItem = (GridItem) childOnPlace
                                                .getTag();
                                        final ArrayList<GridItem> items = new ArrayList<GridItem>();
                                        items.add(item);
                                        items.add(childItem);
                                        createFolder(items, lp, null);
                                        removeView(mDraggedCurrentView);
                                        removeView(childOnPlace);
                                    } else {
                                        // A folder dropped on an icon absorbs that icon's item. It
                                        // takes the icon's layout params, and so its cell, and its
                                        // row is moved there.
                                        final GridItem childItem = (GridItem) childOnPlace
                                                .getTag();
                                        final FolderIconView fiv = (FolderIconView) dragInfo;
                                        fiv.addItem(childItem);
                                        fiv.setLayoutParams(childOnPlace
                                                .getLayoutParams());
                                        updateFolderInDatabase(fiv, x, y);
                                        removeView(childOnPlace);
                                    }
                                }
                            }
                        } else {
                            // Moving to an empty place: a widget keeps its own layout params and
                            // size and only changes its margins.
                            if (mDraggedCurrentView instanceof LauncherAppWidgetHostView) {
                                final FrameLayout.LayoutParams lp =
                                    (LayoutParams) mDraggedCurrentView
                                        .getLayoutParams();
                                lp.leftMargin = x;
                                lp.topMargin = y;
                                mDraggedCurrentView.setLayoutParams(lp);
                                final Uri uri = (Uri) mDraggedCurrentView
                                        .getTag();
                                updateItemInDatabase(uri, x, y);
                            } else {
                                // Icons and folders are set to exactly one cell at the new
                                // position before their rows are updated.
                                final FrameLayout.LayoutParams lp =
                                    new FrameLayout.LayoutParams(
                                        mCellWidth, mCellHeight);
                                lp.leftMargin = x;
                                lp.topMargin = y;
                                mDraggedCurrentView.setLayoutParams(lp);
                                if (mDraggedCurrentView instanceof IconTextView) {
                                    updateItemInDatabase(
                                            ((GridItem) mDraggedCurrentView
                                                    .getTag()).getUri(), x, y);
                                } else {
                                    if (mDraggedCurrentView instanceof FolderIconView) {
                                        updateFolderInDatabase((FolderIconView) mDraggedCurrentView, x, y);
                                    } else {
                                        Log.e(getClass().toString(),
                                                "Other location update required for "
                                                        + mDraggedCurrentView.getClass().toString());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Redraws the page so the outline and the moved views are shown, then requests garbage
        // collection.
        invalidate();
        System.gc();
    }

    /**
     * Hides the shared folder view, but only when this page recorded opening it.
     */
    public void closeFolder() {
        if (isFolderOpen) {
            isFolderOpen = false;
            mFolderView.setVisibility(View.GONE);
        }
    }

    /**
     * Moves a folder's row to this page and to the cell under (x, y). The folder's label and items
     * are left alone. The folder must already have a Uri.
     */
    private void updateFolderInDatabase(FolderIconView view, int x, int y) {
        final Uri uri = view.getUri();
        final String id = uri.getLastPathSegment();
        final int[] position = getCellPosition(x, y);
        final ContentValues values = new ContentValues();

        values.put("object_workspace", numWorkspace);
        values.put("object_location_x", position[0]);
        values.put("object_location_y", position[1]);

        mContext.getContentResolver().update(
                LauncherProvider.WORKSPACE_URI,
                values, "_object_id=?",
                new String[] {
                    id
                });

    }

    /**
     * Builds a folder icon from items at the position in lp. When uri is null, it first inserts a
     * folder row for the cell that lp's margins fall in and uses the returned Uri. The new folder
     * starts with no label text and gets the same click and long-click behaviour as loaded
     * folders.
     */
    private FolderIconView createFolder(ArrayList<GridItem> items,
            FrameLayout.LayoutParams lp, Uri uri) {
        if (uri == null) {
            ContentValues values = new ContentValues();
            final int[] position = getCellPosition(lp.leftMargin, lp.topMargin);
            values.put("object_type", "folder");
            values.put("object_workspace", numWorkspace);
            values.put("object_location_x", position[0]);
            values.put("object_location_y", position[1]);
            values.put("object_cellspan_x", 1);
            values.put("object_cellspan_y", 1);
            uri = mContext.getContentResolver().insert(LauncherProvider.WORKSPACE_URI, values);
        }
        final FolderIconView fiv = new FolderIconView(mContext, uri);
        fiv.addItems(items);
        fiv.setLayoutParams(lp);
        fiv.setLabel(FolderIconView.NO_TEXT);
        addView(fiv);

        fiv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final FolderIconView fiv = (FolderIconView) v;

                if (mFolderOpenListener != null) {
                    isFolderOpen = true;
                    mFolderOpenListener.folderOpened();
                }
                mFolderView.setOnTextChangeListener(fiv);
                mFolderView.setItems(fiv.getItems());
                mFolderView.setText(fiv.getLabel());
                mFolderView.setVisibility(View.VISIBLE);
            }
        });
        fiv.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                mDraggedCurrentView = v;
                mDragController.startDrag(v, WorkspaceView.this, v,
                        DragController.DRAG_ACTION_MOVE);
                return true;
            }
        });
        return fiv;
    }

    /**
     * Rewrites the page index and the cell under (x, y) for the row whose id is the Uri's last
     * path segment. The row's type and contents are untouched.
     */
    private void updateItemInDatabase(Uri uri, int x, int y) {
        final String id = uri.getLastPathSegment();
        final ContentValues values = new ContentValues();
        final int[] position = getCellPosition(x, y);
        values.put("object_workspace", numWorkspace);
        values.put("object_location_x", position[0]);
        values.put("object_location_y", position[1]);

        mContext.getContentResolver().update(
                LauncherProvider.WORKSPACE_URI,
                values, "_object_id=?",
                new String[] {
                    id
                });
    }

    /**
     * Adds an application icon at pixel position (x, y). When register is true, it inserts a
     * one-cell application row for the cell under that position and stores the returned Uri on the
     * item.
     */
    public void setupApplicationChild(int x, int y, final GridItem item,
            boolean register) {
        final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                mCellWidth, mCellHeight);
        lp.leftMargin = x;
        lp.topMargin = y;
        final IconTextView view = new IconTextView(mContext);
        view.setText(item.getLabel().toString());
        view.setIcon(item.getIcon());
        view.setTag(item);
        view.setLayoutParams(lp);

        addView(view);
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A click starts the app's main launcher activity, taken from the item's package
                // and class name, in a new task.
                final Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_FORWARD_RESULT
                        | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.setComponent(new ComponentName(item.getPackageName(),
                        item.getName()));
                mContext.startActivity(intent);
            }
        });
        view.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                final GridItem item = (GridItem) v.getTag();
                mDraggedCurrentView = v;
                // The drag info is the GridItem, not the view. This is why the move branches of
                // onDrop cast dragInfo to GridItem for icons.
                mDragController.startDrag(v, WorkspaceView.this, item,
                        DragController.DRAG_ACTION_MOVE);
                return true;
            }
        });
        if (register) {
            final int[] position = getCellPosition(x, y);
            final ContentValues values = new ContentValues();

            values.put("object_type", "application");
            values.put("object_packagename", item.getPackageName());
            values.put("object_workspace", numWorkspace);
            values.put("object_location_x", position[0]);
            values.put("object_location_y", position[1]);
            values.put("object_cellspan_x", 1);
            values.put("object_cellspan_y", 1);

            final Uri uri = mContext.getContentResolver().insert(
                    LauncherProvider.WORKSPACE_URI, values);
            item.setUri(uri);
            view.setTag(item);
        }
        invalidate();
        System.gc();
    }

    /**
     * Places a new shortcut in the first free cell found by getFreeCells. The x and y arguments do
     * not decide the placement. The icon bitmap and the marshalled extras bundle are stored in the
     * row so that loadCellContents can rebuild the shortcut later.
     */
    public void addShortcutItem(int x, int y, GridItem item) {
        final int[] cells = getFreeCells(1, 1);
        if (cells != null) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    mCellWidth, mCellHeight);
            lp.leftMargin = cells[0] * mCellWidth;
            lp.topMargin = cells[1] * mCellHeight;
            final IconTextView view = new IconTextView(mContext);
            view.setText(item.getLabel().toString());
            view.setIcon(item.getIcon());
            view.setTag(item);
            view.setLayoutParams(lp);

            addView(view);
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    final GridItem item = (GridItem) v.getTag();
                    // A click launches the shortcut's own intent, with the icon's on-screen bounds
                    // attached as the source bounds.
                    final Intent intent = item.getIntent();
                    final Rect r = new Rect();
                    v.getGlobalVisibleRect(r);
                    intent.setSourceBounds(r);
                    mContext.startActivity(intent);
                }
            });
            view.setOnLongClickListener(new OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    final GridItem item = (GridItem) v.getTag();
                    mDraggedCurrentView = v;
                    mDragController.startDrag(v, WorkspaceView.this, item,
                            DragController.DRAG_ACTION_MOVE);
                    return true;
                }
            });

            // Writes the extras through a Parcel into bytes. loadCellContents reverses this with
            // unmarshall and readBundle.
            final Parcel p = Parcel.obtain();
            p.writeBundle(item.getExtras());
            final byte[] bitmapData = Utils.serializeBitmap(item.getIcon());
            final byte[] bundleData = p.marshall();
            p.recycle();
            getCellPosition(x, y);

            ContentValues values = new ContentValues();

            values.put("object_type", "shortcut");
            values.put("object_packagename", item.getPackageName());
            values.put("object_name", item.getName());
            values.put("object_action", item.getAction());
            values.put("object_label", item.getLabel().toString());
            values.put("object_datastring", item.getDataString());
            values.put("object_mimetype", item.getMimeType());
            values.put("object_icon", bitmapData);
            values.put("object_bundle", bundleData);
            values.put("object_workspace", numWorkspace);
            // Stores the free cell's column and row directly, not a pixel position.
            values.put("object_location_x", cells[0]);
            values.put("object_location_y", cells[1]);
            values.put("object_cellspan_x", 1);
            values.put("object_cellspan_y", 1);

            final Uri uri = mContext.getContentResolver().insert(
                    LauncherProvider.WORKSPACE_URI, values);
            item.setUri(uri);
            view.setTag(item);
            invalidate();
        } else {
            final Toast toast = Toast.makeText(mContext,
                    "No space left on this workspace", Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Rebuilds a shortcut icon at cell column x and row y without touching the database. The item
     * must already carry its Uri.
     */
    public void loadShortcutItem(int x, int y, GridItem item) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(mCellWidth,
                mCellHeight);
        lp.leftMargin = mCellWidth * x;
        lp.topMargin = mCellHeight * y;
        final IconTextView view = new IconTextView(mContext);
        view.setText(item.getLabel().toString());
        view.setIcon(item.getIcon());
        view.setTag(item);
        view.setLayoutParams(lp);

        addView(view);
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final GridItem item = (GridItem) v.getTag();
                final Intent intent = item.getIntent();
                final Rect r = new Rect();
                v.getGlobalVisibleRect(r);
                intent.setSourceBounds(r);
                mContext.startActivity(intent);
            }
        });
        view.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                final GridItem item = (GridItem) v.getTag();
                mDraggedCurrentView = v;
                mDragController.startDrag(v, WorkspaceView.this, item,
                        DragController.DRAG_ACTION_MOVE);
                return true;
            }
        });
        view.setTag(item);
        invalidate();
    }

    /**
     * Rebuilds an application icon at cell column x and row y without touching the database. A
     * click launches the component named by the item, in the same way as setupApplicationChild.
     */
    private void loadApplicationFromDatabase(int x, int y, final GridItem item) {
        final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                mCellWidth, mCellHeight);
        lp.leftMargin = mCellWidth * x;
        lp.topMargin = mCellHeight * y;
        final IconTextView view = new IconTextView(mContext);
        view.setText(item.getLabel().toString());
        view.setIcon(item.getIcon());
        view.setTag(item);
        view.setLayoutParams(lp);

        addView(view);
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_FORWARD_RESULT
                        | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.setComponent(new ComponentName(item.getPackageName(),
                        item.getName()));
                mContext.startActivity(intent);
            }
        });
        view.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                final GridItem item = (GridItem) v.getTag();
                mDraggedCurrentView = v;
                mDragController.startDrag(v, WorkspaceView.this, item,
                        DragController.DRAG_ACTION_MOVE);
                return true;
            }
        });

        invalidate();
        System.gc();
    }

    /**
     * Removes the first view whose tag equals tag, if there is one. Cross-page moves use it to
     * take an item's view off its old page.
     */
    public void removeChildViewByTag(Object tag) {
        final View child = findViewWithTag(tag);
        if (child != null) {
            removeView(child);
        }
        invalidate();
    }

    /**
     * Returns the first child, in child order, whose hit rectangle contains the point, or null.
     * The right and bottom edges do not count as inside.
     */
    private View getChildAtPosition(int x, int y) {
        final Rect r = mTmpRect;
        final int size = getChildCount();
        View child;
        for (int i = 0; i < size; i++) {
            child = getChildAt(i);
            child.getHitRect(r);
            if (r.contains(x, y)) {
                return child;
            }
        }
        return null;
    }

    /**
     * Marks every cell covered by each child's layout box, from its margins and layout size. With
     * 120 × 170 cells, a child at margins (120, 170) sized 240 × 170 covers pixels up to (359,
     * 339), so cells (1, 1) and (2, 1) are marked. Until the page is measured, every child maps to
     * cell (0, 0).
     */
    boolean[][] getOccupiedCells() {
        final boolean[][] occupied = new boolean[4][4];
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            final LayoutParams lp = (LayoutParams) child.getLayoutParams();
            final int x1 = lp.leftMargin;
            final int y1 = lp.topMargin;
            final int x2 = x1 + lp.width - 1;
            final int y2 = y1 + lp.height - 1;
            final int[] pos1 = getCellPosition(x1, y1);
            final int[] pos2 = getCellPosition(x2, y2);
            for (int x = pos1[0]; x <= pos2[0]; x++) {
                for (int y = pos1[1]; y <= pos2[1]; y++) {
                    occupied[x][y] = true;
                }
            }
        }

        return occupied;
    }

    /**
     * Scans column by column, top to bottom within each column, and returns the first free cell as
     * a column and row, or null. A cell also needs index (x × span, y × span) free, which for a 1
     * × 1 request is the same cell.
     */
    int[] getFreeCells(int cellSpanX, int cellSpanY) {
        final boolean[][] cells = getOccupiedCells();
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 4; y++) {
                if (!cells[x][y]) {
                    if (!cells[x * cellSpanX][y * cellSpanY]) {
                        Log.e(getClass().toString(), "Found free cell: " + x
                                + "," + y);
                        return new int[] {
                                x, y
                        };
                    }
                }
            }
        }
        return null;
    }

    /**
     * Ends a drag from this page: it resets trash mode, drops the suggestion, hides the drop zone
     * and forgets the dragged view.
     */
    @Override
    public void onDropCompleted(View target, boolean success) {
        removeItem = false;
        mSuggestedCell = null;
        mDropZone.hide();
        mDraggedCurrentView = null;
    }

    /**
     * Stores the controller, gives it this page's listener, and takes any view the controller
     * already holds as the originator.
     */
    @Override
    public void setDragController(DragController dragger) {
        mDragController = dragger;
        mDragController.setDragListener(mDragListener);
        mDraggedCurrentView = mDragController.getOriginator();
    }

    /**
     * Get the drag'n'drop listener, used for handling drag'n'drop events
     */
    public WorkspaceDragListener getDragListener() {
        return mDragListener;
    }

    /**
     * To indicate that something is being dragged
     * 
     * @param enable true when dragging
     */
    public void setDragging(boolean enable) {
        mDragging = enable;
        invalidate();
    }

    /**
     * Passes the text-background setting to every folder and icon child. Widgets are skipped.
     */
    public void updateWorkspaceIcons(boolean enableBubbleText) {
        final int numChilds = getChildCount();
        for (int i = 0; i < numChilds; i++) {
            if (getChildAt(i) instanceof FolderIconView) {
                final FolderIconView view = (FolderIconView) getChildAt(i);
                view.onTextBackgroundChanged(enableBubbleText);
            } else {
                if (getChildAt(i) instanceof IconTextView) {
                    final IconTextView view = (IconTextView) getChildAt(i);
                    view.onTextBackgroundChanged(enableBubbleText);
                }
            }
        }
        System.gc();
    }

    public void setAppWidgetHost(AppWidgetHost host) {
        mAppWidgetHost = host;
    }

    /**
     * Removes everything that belongs to the removed package. Icons and widgets from that package
     * lose their rows and views. Folders drop that package's items, and a folder left empty is
     * deleted too. The loop runs backwards so that removing a child does not shift the children
     * still to be visited.
     */
    public void notifyPackageRemoved(ResolveInfo info) {
        final int numChilds = getChildCount();
        for (int i = numChilds - 1; i >= 0; i--) {
            View child = getChildAt(i);

            if (child instanceof IconTextView) {
                final GridItem item = (GridItem) child.getTag();
                if (item != null) {
                    if (info.activityInfo.packageName.equals(
                            item.getPackageName())) {
                        final Uri uri = item.getUri();
                        if (uri != null) {
                            final String object_id = uri.getLastPathSegment();
                            mContext.getContentResolver().delete(
                                    LauncherProvider.WORKSPACE_URI,
                                    "_object_id=?",
                                    new String[] {
                                        object_id
                                    });
                        }
                        removeView(child);
                    }
                }
            } else {
                if (child instanceof LauncherAppWidgetHostView) {
                    final LauncherAppWidgetHostView view = (LauncherAppWidgetHostView) child;
                    // The widget's provider package is compared with the removed package, so only
                    // widgets whose provider lives in that package are removed.
                    if (view.getAppWidgetInfo().provider.getPackageName()
                            .equals(info.activityInfo.packageName)) {
                        final Uri uri = (Uri) view.getTag();
                        if (uri != null) {
                            final String object_id = uri.getLastPathSegment();
                            mContext.getContentResolver().delete(
                                    LauncherProvider.WORKSPACE_URI,
                                    "_object_id=?",
                                    new String[] {
                                        object_id
                                    });
                        }
                        removeView(child);
                    }
                } else {
                    if (child instanceof FolderIconView) {
                        final FolderIconView folder = (FolderIconView) child;
                        folder.removePackage(info.activityInfo.packageName);
                        if (folder.isEmpty()) {
                            final Uri uri = folder.getUri();
                            if (uri != null) {
                                final String object_id = uri
                                        .getLastPathSegment();
                                mContext.getContentResolver().delete(
                                        LauncherProvider.WORKSPACE_URI,
                                        "_object_id=?",
                                        new String[] {
                                            object_id
                                        });
                            }
                            removeView(child);
                        }
                    }
                }
            }
        }

    }

    /**
     * Listener the page registers with the DragController. It tracks the drag state, keeps the
     * suggested cell following the pointer, and switches trash mode.
     */
    private class WorkspaceDragListener implements DragController.DragListener {

        @Override
        public void onDragEnd() {
            mDragging = false;
        }

        @Override
        public void onDragStart(DragSource source, Object info, int dragAction) {
            mDragAction = dragAction;
            mDragging = true;
            // Takes the view being dragged from the controller, so suggestCell has a view to
            // measure even when the drag was not started by one of this page's long-click
            // handlers.
            mDraggedCurrentView = mDragController.getOriginator();
            removeItem = false;
        }

        @Override
        public void onDragMove(DragView view, int x, int y) {
            if (mSuggestedCell == null) {
                mSuggestedCell = new SuggestedCell();
            }
            suggestCell(x, y);
            // check where the drag-view is hovering on to determine if the
            // item can be dropped in the trash-can
            if (mDropZone.getVisibility() == View.VISIBLE) {
                // While the drop zone is visible, a pointer in the top 50 px arms trash mode and
                // highlights the zone. Moving lower disarms it again.
                if (y < 50) {
                    removeItem = true;
                    mDropZone.setActive(true);
                } else {
                    removeItem = false;
                    mDropZone.setActive(false);
                }
            }
        }
    }

    /**
     * Callback a page invokes when one of its folder icons is clicked and opens the shared folder
     * view.
     */
    public interface FolderOpenListener {
        public void folderOpened();
    }
}

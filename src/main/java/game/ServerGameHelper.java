/*
 * Server-side GameHelper that decodes icon and battery bitmaps from resources, keeps GL textures
 * registered with the scene, and supplies a UI helper that draws the polygon-editing menu,
 * game-specific selection entries and a battery gauge. Textures move through two static lists:
 * addTexture queues them, initTextures hands the queue to the scene and marks them active, and
 * deinitTextures tears them down and re-queues them. The battery array built by loadBitmaps is
 * read by the UI helper's size and draw methods, so loadBitmaps must succeed before those run.
 * String textures are cached in static maps keyed by their text.
 */
package game;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;

import app.CoreApplication;

import cz.broukpytlik.neonbase.R;

import display.gl.BitmapTexture;
import display.gl.GLTexture;

import game.geometry.PolygonHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ServerGameHelper extends GameHelper {

	// graphics

    static BitmapTexture texBackground = null;

    /**
     * Static, so the cache is shared by every helper instance; a repeated string key replaces the
     * earlier texture and size.
     */
    private static HashMap<String, BitmapTexture> stringTextures = new HashMap<String, BitmapTexture>();
    /**
     * Font size stored per string; getStringTextureSize falls back to -1 when a string has no
     * entry.
     */
    private static HashMap<String, Float> stringTextureSizes = new HashMap<String, Float>();

    /**
     * Textures currently handed to the scene by initTextures.
     */
    private static List<GLTexture> textures = new ArrayList<GLTexture>();
    /**
     * Queue of textures waiting for initTextures; deinitTextures also refills it with the active
     * textures so the next initTextures registers them again.
     */
    private static List<GLTexture> addedTextures = new ArrayList<GLTexture>();

    protected BitmapTexture tex_arrow_white;

    public BitmapTexture tex_ambulance;
    public BitmapTexture tex_helicopter;
    public BitmapTexture tex_police;

    /*Game Matrix*/
    BitmapTexture tex_moucha_single;
    BitmapTexture tex_shark_b;
    BitmapTexture tex_shark_g;
    BitmapTexture tex_komar_single;
    BitmapTexture tex_fish_by;
    BitmapTexture tex_fish_y;
    BitmapTexture tex_meduza_single;

    BitmapTexture tex_pacmanka;
    BitmapTexture tex_medikit;
    BitmapTexture tex_hambac;

    public BitmapTexture tex_herz;
    BitmapTexture tex_dolar;
    BitmapTexture tex_ship;
    BitmapTexture tex_pankac;
    BitmapTexture tex_policajt;

    BitmapTexture tex_muf_green;

    BitmapTexture tex_pivo_plne;
    BitmapTexture tex_pivo_prazdne;
    BitmapTexture tex_glass;
    BitmapTexture tex_barman;
    BitmapTexture tex_barman_gr;
    BitmapTexture tex_barman_br;


    /**
     * Null until loadBitmaps reaches its last stage and creates texBackground.
     */
    static Bitmap getBitmapNY(){
        if(texBackground!=null)
            return texBackground.getBitmap();
        return null;
    }
    
    /**
     * Unlike addTexture, this registers the texture with the scene at once instead of queuing it.
     */
    public void addStringTexture(String str, BitmapTexture tex, float textSize) {
        stringTextures.put(str, tex);
        stringTextureSizes.put(str, Float.valueOf(textSize));

        // hand the texture over to the scene
        BaseGame.scene().addGLElement(tex);
    }

    public BitmapTexture getStringTexture(String str) {
        if (stringTextures.containsKey(str)) {
            return stringTextures.get(str);
        }
        return null;
    }

    /**
     * Returns the boxed size, or -1f as a sentinel when the string has no stored size.
     */
    public Float getStringTextureSize(String str) {
        if (stringTextureSizes.containsKey(str)) {
            return stringTextureSizes.get(str);
        }
        return -1f;
    }

    /**
     * erridx records the stage reached (1 icons, 2 battery icons, 3 background) so the log names
     * the failing group; any exception stops the remaining loads, and fields already assigned keep
     * their bitmaps. inScaled=false decodes at the resource's own pixel size without density
     * scaling.
     */
    public void loadBitmaps(Context context){
        int erridx = 0;
    	try{
	        final Resources res = context.getResources();

	        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
	        bitmapOptions.inScaled = false;

            erridx = 1;

            // icons
            icon_wifi = BitmapFactory.decodeResource(res, R.drawable.wifi_1_512, bitmapOptions);
            icon_bluetooth = BitmapFactory.decodeResource(res, R.drawable.bluetooth_1_512, bitmapOptions);
            icon_seattle_alien = BitmapFactory.decodeResource(res, R.drawable.seattle_alien_green, bitmapOptions);
            icon_seattle_alien_fill = BitmapFactory.decodeResource(res, R.drawable.seattle_alien_white, bitmapOptions);
            icon_seattle_alien_eyes = BitmapFactory.decodeResource(res, R.drawable.seattle_alien_eyes, bitmapOptions);
            icon_berlin_fill = BitmapFactory.decodeResource(res, R.drawable.berlin_balon_fill, bitmapOptions);
            icon_berlin_cntr = BitmapFactory.decodeResource(res, R.drawable.berlin_balon_cntr, bitmapOptions);
            icon_berlin_farb = BitmapFactory.decodeResource(res, R.drawable.berlin_balon_farb, bitmapOptions);

            erridx = 2;
            /*Battery icons*/
            icon_battery_level = new Bitmap[10];
            icon_battery_level[0] = loadBitmapAndFilter(res,R.drawable.battery_status_20,0xffff4040);
            icon_battery_level[1] = loadBitmapAndFilter(res,R.drawable.battery_status_40,0xffff8040);
            icon_battery_level[2] = loadBitmapAndFilter(res,R.drawable.battery_status_60,0xffc0c040);
            icon_battery_level[3] = loadBitmapAndFilter(res,R.drawable.battery_status_80,0xff80ff40);
            icon_battery_level[4] = loadBitmapAndFilter(res,R.drawable.battery_status_100,0xff40ff40);
            icon_battery_level[5] = loadBitmapAndFilter(res,R.drawable.battery_frame_black,0xff000000);
            icon_battery_level[6] = loadBitmapAndFilter(res,R.drawable.battery_frame_white,0xffc0c0c0);
            icon_battery_level[7] = loadBitmapAndFilter(res,R.drawable.battery_frame_white,0xff40ff40);
            icon_battery_level[8] = loadBitmapAndFilter(res,R.drawable.battery_frame_white,0xffff4040);
            icon_battery_level[9] = loadBitmapAndFilter(res,R.drawable.battery_charge,0xffffff00);

            erridx = 3;

            // bitmaps
            texBackground = new BitmapTexture(context, getBackgroundResourceId(), false, true).name("bg-painting");

    	}catch(Exception e){
    		CoreApplication.logMsg(String.format(Locale.ENGLISH,"ServerGameHelper.loadBitmaps() erridx=%d err=%s",erridx,e.getMessage()),true);
    	}
    }

    /**
     * Decodes a resource and recolors it: every pixel keeps its alpha and takes the RGB of color,
     * so the alpha byte of color is ignored. Example: pixel 0x80123456 with color 0xffff4040
     * becomes 0x80ff4040.
     */
    private Bitmap loadBitmapAndFilter(Resources res,int resid,int color){
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inScaled = false;

        Bitmap bmp0 = BitmapFactory.decodeResource(res, resid, bitmapOptions);
        // A mutable copy is needed because setPixels below writes into the bitmap.
        Bitmap bmp = bmp0.copy(bmp0.getConfig(),true);

        // Opaque white means no tint, so the untouched copy is returned.
        if(color==0xffffffff)
            return bmp;

        int width=bmp.getWidth();
        int height=bmp.getHeight();

        int pixel[] = new int[width*height];

        final int mask0=0x00ffffff;
        // mask1 is 0xff000000, selecting only the alpha byte.
        final int mask1=~mask0;

        final int color0=color&mask0;

        // keep each pixel's alpha, replace its RGB with the given color
        bmp.getPixels(pixel,0,width,0,0,width,height);
        for(int i=0;i<pixel.length;i++){
            pixel[i]=(pixel[i]&mask1)|color0;
        }
        bmp.setPixels(pixel,0,width,0,0,width,height);

        return bmp;
    }

    /**
     * Set through setBackgroundResourceId; 0 until then.
     */
    private int backgroundResourceId = 0;

    public int getBackgroundResourceId() {
        return backgroundResourceId;
    }

    public void setBackgroundResourceId(int bgResId) {
        backgroundResourceId = bgResId;
    }

    /**
     * Pads the bitmap to a transparent square whose side is the larger dimension, centred without
     * scaling. Example: 200x100 gives s=200, px=0, py=50, so the image is drawn into
     * (0,50,200,150).
     */
    public Bitmap squareBitmap(Bitmap origBitmap) {
        int sx = origBitmap.getWidth();
        int sy = origBitmap.getHeight();
        int s = sx > sy ? sx : sy;
        float px = (s - sx) / 2f;
        float py = (s - sy) / 2f;
        RectF r = new RectF(px, py, s - px, s - py);
        // now put it in the quadratic bitmap
        Bitmap squareBitmap = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(squareBitmap);
        c.drawColor(Color.TRANSPARENT);
        c.drawBitmap(origBitmap, null, r, null);
        return squareBitmap;
    }

    /**
     * Only queues the texture; it reaches the scene when initTextures runs.
     */
    public synchronized void addTexture(GLTexture tex) {
        addedTextures.add(tex);
    }

    /**
     * Adds each queued texture to the scene, then moves the whole queue into the active list; an
     * empty queue does nothing.
     */
    synchronized void initTextures() {
        for (GLTexture tex : addedTextures) {
            BaseGame.scene().addGLElement(tex);
        }
        textures.addAll(addedTextures);
        addedTextures.clear();
    }

    /**
     * Moves all active textures back into the queue and deinits everything in it, including queued
     * textures that were never initialised; the next initTextures re-adds them all.
     */
    public synchronized void deinitTextures() {
        addedTextures.addAll(textures);
        textures.clear();
        for (GLTexture tex : addedTextures) {
            tex.deinit();
        }
    }

    @Override
    public GameHelper.UIHelper createUIHelper() {
        return new ServerUIHelper();
    }


    //--------  server-specific UIHelper implementation

    public class ServerUIHelper extends UIHelper {

        /**
         * Scratch objects reused across draw calls so each frame does not allocate new rects.
         */
        Rect textBounds = new Rect();
        RectF tmpRect = new RectF();

        /**
         * Battery target for the player list, filled in by updateScoreViewBatteryRect.
         */
        RectF scoreViewBatteryRect = new RectF();

        ServerUIHelper() {
            super(true);
        }

        @Override
        boolean isPolygonDrawModeEnabled() {
            return BaseGame.isPolygonDrawModeEnabled();
        }

        @Override
        boolean isPolygonDrawModeAllowed() {
            return BaseGame.isPolygonDrawModeAllowed();
        }

        /**
         * Blacks out the right bar, then centres a label for polygonEditMode 0–2; any other mode
         * leaves the label empty. Subtracting the text bounds' centre centres the glyphs, since
         * getTextBounds is measured from the baseline origin.
         */
        @Override
        void polygonDrawModeTopBar(Canvas canvas) {
            drawBmpInRect(canvas, null, rRightBarIn, 0xff000000);
            String info = "";
            float textSize = 33 * densityRatio;
            // yFactor of 1 leaves size and horizontal scale unchanged.
            float yFactor = 1f;
            switch (BaseGame.polygonHelper().polygonEditMode) {
                case 0:
                    info = "Edit Polygon";
                    break;
                case 1:
                    info = "All Polygons";
                    break;
                case 2:
                    info = "Room Layout";
                    break;
            }
            mPaintText.setTextSize(textSize * yFactor);
            mPaintText.setTextScaleX(1f / yFactor);
            mPaintText.getTextBounds(info, 0, info.length(), textBounds);
            final float x = rRightBar.centerX() - textBounds.centerX();
            final float y = rRightBar.centerY() - textBounds.centerY();
            mPaintText.setColor(0xffff00ff);
            canvas.drawText(info, x, y, mPaintText);
        }

        /**
         * Items use bright magenta when enabled and dark magenta when not; the item whose id
         * equals mSelectedDeviceAddr gets a green highlight.
         */
        @Override
        void drawPolygonModeEnableItem() {
            String info = "Polygon Mode " + (BaseGame.isPolygonDrawModeEnabled() ? "Enabled" : "Disabled");
            String id = "polygon";
            int color = BaseGame.isPolygonDrawModeEnabled() ? 0xffff00ff : 0xff600060;
            addSelectionListItem(info, id, color,
                    id.equals(mSelectedDeviceAddr) ? 0xff00ff00 : 0x00000000, 0, 0);
        }

        @Override
        void drawPolygonModeMenu() {
            // The list is rebuilt from scratch on every call.
            clearSelectionList();

            // enable/disable
            drawPolygonModeEnableItem();

            // edits
            PolygonHelper polygonHelper = BaseGame.polygonHelper();
            String info, id;
            int color;
            info = "Add Vertex";
            id = "polygon-add-vertex";
            color = polygonHelper.addVertexEnabled() ? 0xffff00ff : 0xff600060;
            addSelectionListItem(info, id, color,
                    id.equals(mSelectedDeviceAddr) ? 0xff00ff00 : 0x00000000, 0, 0);

            info = "Move Vertex";
            id = "polygon-move-vertex";
            color = polygonHelper.moveVertexEnabled() ? 0xffff00ff : 0xff600060;
            addSelectionListItem(info, id, color,
                    id.equals(mSelectedDeviceAddr) ? 0xff00ff00 : 0x00000000, 0, 0);

            // && binds tighter than ||, so this reads MOVE_VERTEX or (neither DELETE_VERTEX nor
            // ADD_VERTEX): Select Vertex is hidden only while deleting or adding a vertex.
            if (polygonHelper.getCommand() == PolygonHelper.Command.MOVE_VERTEX
                    || polygonHelper.getCommand() != PolygonHelper.Command.DELETE_VERTEX
                    && polygonHelper.getCommand() != PolygonHelper.Command.ADD_VERTEX) {
                info = "<<   Select Vertex   >>";
                id = "polygon-select-vertex";
                color = polygonHelper.moveVertexEnabled() ? 0xffff00ff : 0xff600060;
                addSelectionListItem(info, id, color,
                        id.equals(mSelectedDeviceAddr) ? 0xff00ff00 : 0x00000000, 0, 0);
            }

            addSelectionSeparator();

            // While moving a vertex the column offers Cancel Move; otherwise Revert appears only
            // for a polygon that is not new.
            if (polygonHelper.getCommand() == PolygonHelper.Command.MOVE_VERTEX) {
                addSelectionSeparator();
                info = "Cancel Move Vertex";
                id = "polygon-move-cancel";
                color = 0xffff00ff;
                addSelectionListItem(info, id, color,
                        id.equals(mSelectedDeviceAddr) ? 0xff00ff00 : 0x00000000, 0, 0);
            } else if (!polygonHelper.isNewPolygon()) {
                addSelectionSeparator();
                info = "Revert " + polygonHelper.getPolygonName(true);
                id = "polygon-cancel";
                color = polygonHelper.cancelPolygonEnabled() ? 0xffff00ff : 0xff600060;
                addSelectionListItem(info, id, color,
                        id.equals(mSelectedDeviceAddr) ? 0xff00ff00 : 0x00000000, 0, 0);
            }

            addSelectionSeparator();

            info = polygonHelper.deleteVertexMessage();
            id = "polygon-delete-vertex";
            color = polygonHelper.deleteVertexEnabled() ? 0xffff00ff : 0xff600060;
            SelectionListItem item0 = addSelectionListItem(info, id, color,
                    id.equals(mSelectedDeviceAddr) ? 0xff00ff00 : 0x00000000, 0, 0);
            // Pins the delete-vertex item to the bottom of the first column.
            item0.alignBottom = true;

            addSelectionNewColumn();

            // With a deletion confirmation pending, the delete item heads the second column;
            // otherwise it is placed at the bottom after prev/next, so no more than one delete
            // item appears.
            if (polygonHelper.deletePolygonConfirm()) {
                info = polygonHelper.deletePolygonMessage();
                id = "polygon-delete";
                color = polygonHelper.deletePolygonEnabled() ? 0xffff00ff : 0xff600060;
                addSelectionListItem(info, id, color,
                        id.equals(mSelectedDeviceAddr) ? 0xff00ff00 : 0x00000000, 0, 0);

                addSelectionSeparator();
            }

            info = "Save " + polygonHelper.getPolygonName(true);
            id = "polygon-save";
            color = polygonHelper.savePolygonEnabled() ? 0xffff00ff : 0xff600060;
            addSelectionListItem(info, id, color,
                    id.equals(mSelectedDeviceAddr) ? 0xff00ff00 : 0x00000000, 0, 0);

            info = polygonHelper.getPolygonTypeMessage();
            id = "polygon-type";
            color = 0xffff00ff;
            addSelectionListItem(info, id, color,
                    id.equals(mSelectedDeviceAddr) ? 0xff00ff00 : 0x00000000, 0, 0);

            if (polygonHelper.getCommand() == PolygonHelper.Command.MOVE_VERTEX) {
                // make arrows
                addSelectionSeparator();
                // In move mode, direction arrows replace polygon navigation and the lower delete
                // item.
                addSelectionArrows("polygon-move-arrows", 10, polygonHelper.moveVertexSelected());
            } else {
                info = polygonHelper.prevPolygonName();
                id = "polygon-prev";
                color = polygonHelper.prevPolygonEnabled() ? 0xffff00ff : 0xff600060;
                addSelectionListItem(info, id, color,
                        id.equals(mSelectedDeviceAddr) ? 0xff00ff00 : 0x00000000, 0, 0);

                info = polygonHelper.nextPolygonName();
                id = "polygon-next";
                color = polygonHelper.nextPolygonEnabled() ? 0xffff00ff : 0xff600060;
                addSelectionListItem(info, id, color,
                        id.equals(mSelectedDeviceAddr) ? 0xff00ff00 : 0x00000000, 0, 0);

                if (!polygonHelper.deletePolygonConfirm()) {
                    addSelectionSeparator();

                    info = polygonHelper.deletePolygonMessage();
                    id = "polygon-delete";
                    color = polygonHelper.deletePolygonEnabled() ? 0xffff00ff : 0xff600060;
                    SelectionListItem item = addSelectionListItem(info, id, color,
                            id.equals(mSelectedDeviceAddr) ? 0xff00ff00 : 0x00000000, 0, 0);
                    item.alignBottom = true;
                }
            }

            addSelectionNewColumn();
        }

        /**
         * Adds entries only in the server view: Seattle gets the level selector (with the icon for
         * GAME_LEVEL) and the Matrix choices, Berlin gets the test actions.
         */
        @Override
        public void gameSpecificFunctions() {
            if (serverView && CoreGame.isSeattle()) {
                String info, id;
                info = CoreGame.getString(R.string.game_level);
                id = "game-level";
                SelectionListItem item = addSelectionListItem(info, id, 0xff800080,
                        id.equals(mSelectedDeviceAddr) ? 0xff800080 : 0x00000000, 0, 0);
                item.icon = BaseGame.helper().icon_game_level[BaseGame.GAME_LEVEL];

                info = "Matrix \u2014 Alien";
                id = "matrix-alien";
                // Text turns bright magenta and gains a dark magenta background when this item is
                // the selected one.
                addSelectionListItem(info, id,
                        id.equals(mSelectedDeviceAddr) ? 0xffff00ff : 0xff800080,
                        id.equals(mSelectedDeviceAddr) ? 0xff800080 : 0x00000000, 0, 0);

                info = "Matrix \u2014 " + CoreGame.getString(R.string.matrix_korona);
                id = "matrix-korona";
                addSelectionListItem(info, id,
                        id.equals(mSelectedDeviceAddr) ? 0xffff00ff : 0xff800080,
                        id.equals(mSelectedDeviceAddr) ? 0xff800080 : 0x00000000, 0, 0);

                info = "Matrix \u2014 " + CoreGame.getString(R.string.matrix_moucha);
                id = "matrix-moucha";
                addSelectionListItem(info, id,
                        id.equals(mSelectedDeviceAddr) ? 0xffff00ff : 0xff800080,
                        id.equals(mSelectedDeviceAddr) ? 0xff800080 : 0x00000000, 0, 0);

                info = "Matrix \u2014 " + CoreGame.getString(R.string.matrix_fish);
                id = "matrix-fish";
                addSelectionListItem(info, id,
                        id.equals(mSelectedDeviceAddr) ? 0xffff00ff : 0xff800080,
                        id.equals(mSelectedDeviceAddr) ? 0xff800080 : 0x00000000, 0, 0);

                info = "Matrix \u2014 " + CoreGame.getString(R.string.matrix_meduza);
                id = "matrix-meduza";
                addSelectionListItem(info, id,
                        id.equals(mSelectedDeviceAddr) ? 0xffff00ff : 0xff800080,
                        id.equals(mSelectedDeviceAddr) ? 0xff800080 : 0x00000000, 0, 0);
                addSelectionSeparator();
            }



            if (serverView && CoreGame.isBerlin()) {
                String info, id;
                info = "Test - rebuild";
                id = "test-structures-reset";
                addSelectionListItem(info, id, 0xff800080,
                        id.equals(mSelectedDeviceAddr) ? 0xff800080 : 0x00000000, 0, 0);

                info = "Test - show all";
                id = "test-structures-all";
                addSelectionListItem(info, id, 0xff800080,
                        id.equals(mSelectedDeviceAddr) ? 0xff800080 : 0x00000000, 0, 0);
                addSelectionSeparator();
            }
        }

        /**
         * For Seattle, draws the level icon in a bottom-right square with side 8.7% of the larger
         * canvas dimension (1920x1080 gives about 167 px), then the battery gauge.
         */
        @Override
        public void drawPlayerList(Canvas canvas, String cmd, Set<PlayerInfo> playerInfo) {
            super.drawPlayerList(canvas, cmd, playerInfo);
            if (BaseGame.isSeattle()) {
                float maxWH = Math.max(canvas.getWidth(), canvas.getHeight());
                float sx = 0.087f * maxWH;
                tmpRect.set(canvas.getWidth() - sx, canvas.getHeight() - sx,
                        canvas.getWidth(), canvas.getHeight());
                canvas.drawBitmap(BaseGame.helper().icon_game_level[BaseGame.GAME_LEVEL],
                        null, tmpRect, paintBold);
            }
            // scoreViewBatteryRect stays empty until updateScoreViewBatteryRect has been called.
            drawBatteryStatus(canvas,scoreViewBatteryRect);
        }

        /**
         * Anchors the rect 2% of the larger side in from the top-right and scales the frame so its
         * longer edge is 5% of that side. Example: 1920x1080 gives right 1881.6 and top 38.4; a
         * frame 50x100 gives qw 0.5, qh 1, so a 48x96 rect.
         */
        void updateScoreViewBatteryRect(final int sx,final int sy){
            float maxWH = Math.max(sx, sy);
            scoreViewBatteryRect.right = sx - 0.02f * maxWH;
            scoreViewBatteryRect.top = 0.02f * maxWH;

            final Bitmap bitmapFrame=BaseGame.helper().icon_battery_level[5];
            float maxBitmapWH = Math.max(bitmapFrame.getWidth(),bitmapFrame.getHeight());
            float qw = bitmapFrame.getWidth()/maxBitmapWH;
            float qh = bitmapFrame.getHeight()/maxBitmapWH;

            scoreViewBatteryRect.left = scoreViewBatteryRect.right - 0.05f * maxWH*qw;
            scoreViewBatteryRect.bottom = scoreViewBatteryRect.top + 0.05f * maxWH*qh;

        }

        private RectF gameSelectionBatteryRect=new RectF();

        @Override
        public void sizeChanged(float sx, float sy) {
            super.sizeChanged(sx, sy);

            // Insets the icon area by 17% on each side, then narrows one axis so the rect matches
            // the frame's aspect ratio, centred on the icon. Example: a 100x100 area becomes
            // 66x66; a frame ratio of 0.5 then gives width 33.
            gameSelectionBatteryRect.set(rIconDreiIn);
            gameSelectionBatteryRect.left += rIconDreiIn.width() * 0.17f;
            gameSelectionBatteryRect.right -= rIconDreiIn.width() * 0.17f;
            gameSelectionBatteryRect.top += rIconDreiIn.height() * 0.17f;
            gameSelectionBatteryRect.bottom -= rIconDreiIn.height() * 0.17f;

            float rectRatio = gameSelectionBatteryRect.width() / gameSelectionBatteryRect.height();

            final Bitmap bitmapFrame=BaseGame.helper().icon_battery_level[5];
            float bmpRatio=(float)bitmapFrame.getWidth()/(float)bitmapFrame.getHeight();

            if(bmpRatio<rectRatio){
                // bpm is narrower
                gameSelectionBatteryRect.left=rIconDreiIn.centerX()-gameSelectionBatteryRect.height()*0.5f*bmpRatio;
                gameSelectionBatteryRect.right=rIconDreiIn.centerX()+gameSelectionBatteryRect.height()*0.5f*bmpRatio;
            }else{
                // bitmap is wider
                gameSelectionBatteryRect.top=rIconDreiIn.centerY()-gameSelectionBatteryRect.width()*0.5f/bmpRatio;
                gameSelectionBatteryRect.bottom=rIconDreiIn.centerY()+gameSelectionBatteryRect.width()*0.5f/bmpRatio;
            }
        }

        /**
         * Draws the gauge in layers: frame, inside (charging, low or normal), then the level fill
         * clipped from the bottom. percent maps to a fill index by twenties: 0–19 gives 0, 80–99
         * gives 4, and 100 or more is clamped to 4.
         */
        void drawBatteryStatus(Canvas canvas,RectF target) {
            final float percent = BaseGame.activity().getBatteryLevel();

            final Bitmap bitmapFrame=BaseGame.helper().icon_battery_level[5]; // frame

            canvas.drawBitmap(bitmapFrame,null,target,paintBold);

            int percentIdx=(int)percent;
            if(percentIdx>=100)
                percentIdx=4;
            else
                percentIdx = percentIdx/20;

            // A negative index (negative battery level) is logged and the method returns after
            // drawing only the frame.
            if(percentIdx<0){
                CoreApplication.logMsg("ServerGameHelper - strange battery status: percent="+((int) percent)+" index="+percentIdx,true);
                return;
            }

            final Bitmap bitmapLevel=BaseGame.helper().icon_battery_level[percentIdx];
            canvas.drawBitmap(bitmapFrame,null,target,paintBold);

            boolean lichosec;  // true for 2 out of every 7 seconds (blinking percentage)

            final int percentInt = (int) percent;
            // Seconds modulo 7 equal to 0 or 1, so the percentage text shows for 2 of every 7
            // seconds.
            if( System.currentTimeMillis()/1000L%7L<=1L )
                lichosec=true;
            else
                lichosec=false;

            final Bitmap bitmapInside;

            // Charging takes priority over the low-charge look, which applies below 20%.
            if( BaseGame.activity().isBatteryCharging() ) {
                bitmapInside=BaseGame.helper().icon_battery_level[7]; // charging
            }else if( percent<20f ) {
                bitmapInside=BaseGame.helper().icon_battery_level[8]; // danger
            }else
                bitmapInside=BaseGame.helper().icon_battery_level[6]; // normal

            canvas.drawBitmap(bitmapFrame,null,target,paintBold);
            canvas.drawBitmap(bitmapInside,null,target,paintBold);

            canvas.save();
            tmpRect.set(target);
            // Fill height grows from 10% of the rect at 0% charge to 80% at 100%; at 50% it is
            // 0.45 of the height.
            tmpRect.top=target.bottom-target.height()*(percent/100f*0.7f+0.1f);
            canvas.clipRect(tmpRect);
            canvas.drawBitmap(bitmapLevel,null,target,paintBold);
            canvas.restore();

            // At 33% or less during the blink window, the percentage is drawn rotated to run along
            // the gauge, yellow when charging and grey otherwise; outside that window a charging
            // battery gets the charge symbol instead.
            if(percent<=33f && lichosec ){
                canvas.save();
                canvas.rotate(-90.0f,target.centerX(),target.centerY());
                paintBold.setTextScaleX(0.8f);
                paintBold.setTextSize(target.width()*0.6f);
                paintBold.setColor(BaseGame.activity().isBatteryCharging()?0xffffff00:0xffc0c0c0);
                String str=String.format(Locale.ENGLISH,"%d%%",percentInt);
                paintBold.getTextBounds(str, 0, str.length(), textBounds);
                canvas.drawText(str, target.centerX()-textBounds.centerX(),
                        target.centerY()-textBounds.centerY(), paintBold);
                canvas.restore();
            }else{
                if(BaseGame.activity().isBatteryCharging()){
                    canvas.drawBitmap(BaseGame.helper().icon_battery_level[9],null,target,paintBold);
                }

            }
        }

        @Override
        public void drawGameSelection(Canvas canvas) {
            super.drawGameSelection(canvas);

            // The gauge replaces the icon area only when the battery level is 33% or less; the
            // area is first painted black to cover what super drew there.
            if( BaseGame.activity().getBatteryLevel()<=33f ){
                drawBmpInRect(canvas, null, rIconDreiIn, 0xff000000);
                drawBatteryStatus(canvas,gameSelectionBatteryRect);
            }
        }
    }
}

/*
 * A drag-and-drop editor that builds a wave from five shape icons dropped into one or two lists. A
 * touch on an icon shows a floating copy that follows the finger. Dropping it on a visible list
 * saves a ShapeInfo in that list's own shape database and hands it to the list; dropping it
 * anywhere else animates it back. The lists report through the ProgrammingListViewListener
 * callbacks, which keep count1/count2, send a percentage over Bluetooth and forward the counts.
 * setWaveName must run before any drop, cancelDB or saveDB, because tempWaveInfo supplies the
 * database names.
 */
package com.jalvilin.kissone.customViews.customViews;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvilin.kissone.R;
import com.jalvilin.kissone.blueUtils.BTDeviceInfo;
import com.jalvilin.kissone.blueUtils.BluetoothControl;
import com.jalvilin.kissone.dataModels.ShapeInfo;
import com.jalvilin.kissone.dataModels.WaveInfo;
import com.jalvilin.kissone.dbHelper.ShapeDBHelper;
import com.jalvilin.kissone.dbHelper.WaveDBHelper;
import com.jalvilin.kissone.enums.MadaType;
import com.jalvilin.kissone.managers.MadaManager;
import com.jalvilin.kissone.tools.Dimen;
import com.jalvilin.kissone.tools.StringRegx;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Serves as the touch listener of its own root and as the listener of both ProgrammingListViews,
 * so every drag and list update passes through this one object.
 */
public class ProgramingView extends FrameLayout implements
		View.OnTouchListener, ProgrammingListView.ProgrammingListViewListener {

	/**
	 * Icons in index order 0 to 4, matching getResIDByIndex and the shapeIndex stored in each
	 * ShapeInfo.
	 */
	private List<ImageView> menuViews;
	/**
	 * Enlarged hit boxes, parallel by index to menuViews; empty until the first changed layout, so
	 * a touch before then selects nothing.
	 */
	private List<Rect> menuRects;
	private ImageView floatingView;
	/**
	 * True only between an ACTION_DOWN that hit an icon and the following up or cancel; move and
	 * up events are ignored while it is false.
	 */
	private boolean isTouchDown;
	private int selectedIndex;
	private ProgrammingListView listView1, listView2;
	private TextView titleTV1, titleTV2;

	/**
	 * Created lazily on first use with tempWaveInfo's database names and then kept, even if
	 * setWaveName runs again.
	 */
	private ShapeDBHelper dbHelper1,dbHelper2;

	private String waveName;
	private WaveInfo tempWaveInfo;

	/**
	 * Latest row counts reported by list 1 and list 2; saveDB derives lineCount from them.
	 */
	private int count1, count2;

	public interface ProgramingViewListener {
		void updateCount(int count1,int count2);
	}

	/**
	 * Optional; every call site checks it for null.
	 */
	public ProgramingViewListener listener;

	public void setWaveName(String name) {

		// A fresh id per call: the md5 of a random UUID string.
		String waveId = StringRegx.md5(UUID.randomUUID().toString());
		this.waveName = name;
		tempWaveInfo = new WaveInfo();
		tempWaveInfo.waveId = waveId;
		tempWaveInfo.name = name;
		// The device the wave is made for; saveDB keeps it if the device has gone by then.
		tempWaveInfo.madaType = BluetoothControl.MADA_TYPE();
	}

	public ProgramingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	public ProgramingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public ProgramingView(Context context) {
		super(context);
		initViews(context);
	}

	private void initViews(Context context) {
		// The inflated layout is added as a child, so the findViewById calls below search inside
		// it.
		addView(View.inflate(context, R.layout.view_programing, null));

		menuViews = new ArrayList<>();
		menuRects = new ArrayList<>();

		ImageView imageView1 = findViewById(R.id.shape1_iv);
		ImageView imageView2 = findViewById(R.id.shape2_iv);
		ImageView imageView3 = findViewById(R.id.shape3_iv);
		ImageView imageView4 = findViewById(R.id.shape4_iv);
		ImageView imageView5 = findViewById(R.id.shape5_iv);
		menuViews.add(imageView1);
		menuViews.add(imageView2);
		menuViews.add(imageView3);
		menuViews.add(imageView4);
		menuViews.add(imageView5);

		floatingView = findViewById(R.id.floating_iv);
		listView1 = findViewById(R.id.list_view1);
		listView2 = findViewById(R.id.list_view2);
		// Both lists hold at most 8 rows, which matches the eight 60dp rows of listHeight in
		// onLayout.
		listView1.setMaxCount(8);
		listView2.setMaxCount(8);
		listView1.listener = this;
		listView2.listener = this;

		String title1 = MadaManager.getMada1Title();
		String title2 = MadaManager.getMada2Title();
		titleTV1 = findViewById(R.id.title_tv1);
		titleTV2 = findViewById(R.id.title_tv2);
		titleTV1.setText(title1);
		titleTV2.setText(title2);

		setOnTouchListener(this);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// Hit boxes and list positions are recomputed only when this view's bounds change.
		if (changed) {
			menuRects.clear();

			int esWidth = Dimen.dpToPixel(32);
			// Five 32dp icons share the width with six equal gaps; at density 3 on a 1080px width,
			// esWidth is 96 and marginWidth is (1080 - 480) / 6 = 100, so the icons start at 100,
			// 296, 492 and so on.
			int marginWidth = ((right - left) - esWidth * 5) / 6;
			int extraWidth = Dimen.dpToPixel(10);

			for (int i = 0, len = menuViews.size(); i < len; i++) {
				int leftMargin = (marginWidth + esWidth) * i + marginWidth;

				ImageView imageView = menuViews.get(i);
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageView
						.getLayoutParams();
				layoutParams.leftMargin = leftMargin;
				imageView.setLayoutParams(layoutParams);

				// Each hit box extends 10dp past the icon on every side; at density 3, icon 0 gets
				// a box from x 70 with a width of 96 + 60 = 156.
				int rectLeft = leftMargin - extraWidth;
				int rectTop = layoutParams.topMargin - extraWidth;
				Rect rect = new Rect(rectLeft, rectTop, rectLeft + esWidth
						+ extraWidth * 2, rectTop + esWidth + extraWidth * 2);
				menuRects.add(rect);
			}

			// listView
			int listType = getListType();
			int marginWidth2 = Dimen.dpToPixel(50);
			int listHeight = Dimen.dpToPixel(60) * 8;
			// The current width of listView1 is used for both lists' positions.
			int listWidth = listView1.getWidth();
			if (listType == 0) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) listView1
						.getLayoutParams();
				lp.leftMargin = (int) ((right - left - listWidth) * 0.5);
				lp.height = listHeight;
				listView1.setLayoutParams(lp);

				listView2.setVisibility(View.GONE);
				titleTV2.setVisibility(View.GONE);
			} else if (listType == 1) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) listView1
						.getLayoutParams();
				lp.leftMargin = (int) ((right - left - listWidth) * 0.5);
				lp.height = listHeight;
				listView2.setLayoutParams(lp);

				listView1.setVisibility(View.GONE);
				titleTV1.setVisibility(View.GONE);
			} else if (listType == 2) {
				// Two lists side by side with a 50dp gap, centred as a pair.
				int listLeft = (int) ((right - left - listWidth * 2 - marginWidth2) * 0.5);
				RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) listView1
						.getLayoutParams();
				lp1.leftMargin = listLeft;
				lp1.height = listHeight;
				listView1.setLayoutParams(lp1);

				RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) listView2
						.getLayoutParams();
				lp2.leftMargin = listLeft + listWidth + marginWidth2;
				lp2.height = listHeight;
				listView2.setLayoutParams(lp2);
			}
		}
	}

	// ///////////// 为程控屏幕, ListView状态的计算

	private int getListType() {
		int listType = 2;
		final int MADA_COUNT = BluetoothControl.MADA_COUNT();
		if (MADA_COUNT == 1) {
			int madaType = BluetoothControl.MADA_TYPE();
			if (madaType == MadaType.MadaType_Xi.getCode()
					|| madaType == MadaType.MadaType_Shake.getCode()) {
				listType = 0;
			} else {
				listType = 1;
			}
		} else {
			listType = 2;
		}
		return listType;
	}

	// ////////// 为程控屏幕 shape拖拽

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Only DOWN, MOVE, UP and CANCEL are handled; every other action is still consumed by the
		// return below.
		int action = event.getAction();
		float touchX = event.getX();
		float touchY = event.getY();

		if (action == MotionEvent.ACTION_DOWN) {

			// A drag starts only when the press lands inside an icon's enlarged hit box.
			int index = indexOfSelectView(touchX, touchY);
			if (index != -1) {
				isTouchDown = true;
				selectedIndex = index;

				RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) menuViews
						.get(index).getLayoutParams();
				int resID = getResIDByIndex(index);
				floatingView.setImageResource(resID);
				floatingView.setVisibility(View.VISIBLE);

				// Lays the floating copy exactly over the chosen icon and clears any translation
				// left by an earlier return animation.
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) floatingView
						.getLayoutParams();
				lp.leftMargin = lp1.leftMargin;
				lp.topMargin = lp1.topMargin;
				lp.width = lp1.width;
				lp.height = lp1.height;
				floatingView.setLayoutParams(lp);
				floatingView.setTranslationX(0);
				floatingView.setTranslationY(0);

				AnimatorSet animatorSet = new AnimatorSet();
				ObjectAnimator scaleX = ObjectAnimator.ofFloat(floatingView,
						"scaleX", 1, 1.2f);
				ObjectAnimator scaleY = ObjectAnimator.ofFloat(floatingView,
						"scaleY", 1, 1.2f);
				animatorSet.setDuration(200);
				animatorSet.setInterpolator(new DecelerateInterpolator());
				animatorSet.playTogether(scaleX, scaleY);
				animatorSet.start();
			}
		} else if (action == MotionEvent.ACTION_CANCEL) {
			isTouchDown = false;
		} else if (action == MotionEvent.ACTION_MOVE) {
			if (isTouchDown) {
				// Centres the floating view under the finger by moving its margins, not its
				// translation.
				int leftMargin = (int) (touchX - floatingView.getWidth() * 0.5);
				int topMargin = (int) (touchY - floatingView.getHeight() * 0.5);
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) floatingView
						.getLayoutParams();
				lp.leftMargin = leftMargin;
				lp.topMargin = topMargin;
				floatingView.setLayoutParams(lp);

				// Called on every move so that only the list under the finger is in its add state.
				if (isContainPointListView(listView1, touchX, touchY)) {
					listView1.prepareToAdd();
				} else {
					listView1.cancelToAdd();
				}

				if (isContainPointListView(listView2, touchX, touchY)) {
					listView2.prepareToAdd();
				} else {
					listView2.cancelToAdd();
				}
			}
		} else if (action == MotionEvent.ACTION_UP) {
			if (isTouchDown) {
				isTouchDown = false;

				// List 1 is tested first; the shape is written to the database before the list
				// receives it.
				if (isContainPointListView(listView1, touchX, touchY)) {

					ShapeInfo shapeInfo = saveDB1(selectedIndex);
					listView1.didAddWithFloatingView(floatingView, shapeInfo);
				} else if (isContainPointListView(listView2, touchX, touchY)) {

					ShapeInfo shapeInfo = saveDB2(selectedIndex);
					listView2.didAddWithFloatingView(floatingView, shapeInfo);
				} else {
					setFloatingViewBack();
					listView1.cancelToAdd();
					listView2.cancelToAdd();
				}
			}
		}
		// Consuming the down event is what makes the later move and up events arrive here.
		return true;
	}

	private void setFloatingViewBack() {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) floatingView
				.getLayoutParams();
		// Works out the floating view's centre from its margins and the target centre of the
		// icon's hit box; since the box grows equally on all sides, its centre is the icon's
		// centre, and the difference becomes the translation.
		float centerX = (float) (lp.leftMargin + lp.width * 0.5);
		float centerY = (float) (lp.topMargin + lp.height * 0.5);
		Rect rect = menuRects.get(selectedIndex);
		float toCenterX = (float) (rect.left + rect.width() * 0.5);
		float toCenterY = (float) (rect.top + rect.height() * 0.5);

		float scaleX = floatingView.getScaleX();
		float scaleY = floatingView.getScaleY();

		AnimatorSet animatorSet = new AnimatorSet();
		ObjectAnimator scaleX2 = ObjectAnimator.ofFloat(floatingView, "scaleX",
				scaleX, 1);
		ObjectAnimator scaleY2 = ObjectAnimator.ofFloat(floatingView, "scaleY",
				scaleY, 1);
		ObjectAnimator translationX = ObjectAnimator.ofFloat(floatingView,
				"translationX", toCenterX - centerX);
		ObjectAnimator translationY = ObjectAnimator.ofFloat(floatingView,
				"translationY", toCenterY - centerY);
		animatorSet.setDuration(200);
		animatorSet.setInterpolator(new DecelerateInterpolator());
		animatorSet.playTogether(scaleX2, scaleY2, translationX, translationY);
		animatorSet.start();
		// The listener is attached right after start(); the end callback still fires later and
		// hides the floating view.
		animatorSet.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				floatingView.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
	}

	/**
	 * Returns the first icon whose hit box contains the point, or -1 if there is none.
	 */
	private int indexOfSelectView(float touchX, float touchY) {
		for (int i = 0, len = menuRects.size(); i < len; i++) {
			Rect rect = menuRects.get(i);
			boolean isContain = isContainPoint(rect, touchX, touchY);
			if (isContain) {
				return i;
			}
		}
		return -1;
	}

	private boolean isContainPoint(Rect rect, float pointX, float pointY) {
		if (rect == null) {
			return false;
		}
		// Edges count as inside.
		return (pointX >= rect.left && pointX <= rect.right && pointY >= rect.top && pointY <= rect.bottom);
	}

	private boolean isContainPointListView(ProgrammingListView listView,
			float pointX, float pointY) {
		// A hidden list never accepts a drop, which keeps drops within the lists that getListType
		// shows.
		if (listView.getVisibility() != View.VISIBLE) {
			return false;
		}
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) listView
				.getLayoutParams();
		int left = lp.leftMargin;
		int top = lp.topMargin;
		// The hit test uses the layout params' margins and width/height rather than the list's
		// measured bounds.
		return (pointX >= left && pointX <= left + lp.width
				&& pointY >= top && pointY <= top + lp.height);
	}

	// ///////////////// 为程控问题, DB文件的操作

	private ShapeDBHelper getDbHelper1() {
		if (dbHelper1 == null) {
			dbHelper1 = new ShapeDBHelper(this.getContext(), tempWaveInfo.getDBName1());
		}
		return dbHelper1;
	}

	private ShapeDBHelper getDbHelper2() {
		if (dbHelper2 == null) {
			dbHelper2 = new ShapeDBHelper(this.getContext(), tempWaveInfo.getDBName2());
		}
		return dbHelper2;
	}

	/**
	 * The same millisecond time is used as both the timestamp and the shapeId; removeShape later
	 * deletes the row by this shapeId.
	 */
	private ShapeInfo saveDB1(int shapeIndex) {
		Date date = new Date();
		long currentTime = date.getTime();
		ShapeInfo shapeInfo = new ShapeInfo();
		shapeInfo.shapeIndex = shapeIndex;
		shapeInfo.timeStamp = currentTime;
		shapeInfo.shapeId = currentTime;
		getDbHelper1().insert(shapeInfo);
		return shapeInfo;
	}

	private ShapeInfo saveDB2(int shapeIndex) {
		Date date = new Date();
		long currentTime = date.getTime();
		ShapeInfo shapeInfo = new ShapeInfo();
		shapeInfo.shapeIndex = shapeIndex;
		shapeInfo.timeStamp = currentTime;
		shapeInfo.shapeId = currentTime;
		getDbHelper2().insert(shapeInfo);
		return shapeInfo;
	}

	public String getDatabaseFilePath(Context context, String databaseName) {
		// 默认存放路径
		String DB_PATH = "data/data/" + context.getPackageName() + "/databases/";
		// A path under the app package's databases directory.
		return DB_PATH + databaseName;
	}

	/**
	 * Deletes the two shape database files of the current wave if they exist; the wave itself is
	 * never written to wave_table.db here.
	 */
	public void cancelDB() {

		String path1 = ShapeDBHelper.getDatabaseFilePath(getContext(),
				tempWaveInfo.getDBName1());
		String path2 = ShapeDBHelper.getDatabaseFilePath(getContext(),
				tempWaveInfo.getDBName2());

		File file = new File(path1);
		if (file.exists()) {
			file.delete();
		}

		file = new File(path2);
		if (file.exists()) {
			file.delete();
		}
	}

	public void saveDB() {
		// 1 means list 1 holds at least 10 shapes and list 2 is empty, 2 is the mirror case, 3
		// means one list holds at least 10 and the other holds at least one, and 0 covers the
		// rest; for example counts 12/0 give 1, 5/10 give 3 and 9/9 give 0.
		int lineCount = 0;
		if (count1 >= 10) {
			if (count2 <= 0) {
				lineCount = 1;
			} else {
				lineCount = 3;
			}
		} else if (count2 >= 10) {
			if (count1 <= 0) {
				lineCount = 2;
			} else {
				lineCount = 3;
			}
		}

		// Without a current device the wave keeps the type setWaveName took.
		BTDeviceInfo current = BluetoothControl.getInstance().getCurrentDeviceInfo();
		tempWaveInfo.lineCount = lineCount;
		tempWaveInfo.createdTime = new Date().getTime();
		if (current != null) {
			tempWaveInfo.madaType = current.madaType;
		}

		// Every wave goes into the shared wave_table.db, while its shapes stay in the per-wave
		// databases.
		WaveDBHelper helper = new WaveDBHelper(getContext(),
				"wave_table.db");
		helper.insert(tempWaveInfo);
	}

	// /////////////////// listener

	@Override
	public void addShapeFinished(ProgrammingListView listView,
			float intense, int count) {
		// The intensity fraction becomes a truncated percentage, so 0.755 gives 75.
		int percent = (int) (intense*100);
		BTDeviceInfo current = BluetoothControl.getInstance().getCurrentDeviceInfo();
		// With no current device nothing happens at all: the count is not stored, nothing is sent
		// and the listener is not called.
		if (current!=null) {
			// In both branches the list that reported stores its count and sends on its own
			// channel: list 1 through sendControl1, list 2 through sendControl2.
			if (current.madaType == MadaType.MadaType_XiAndShake.getCode()) {
				if (listView == listView1) {
					count1 = count;
					BluetoothControl.getInstance().sendControl1(percent);
				} else if (listView == listView2) {
					count2 = count;
					BluetoothControl.getInstance().sendControl2(percent);
				}
			}else {
				if(listView==listView1){
					count1 = count;
					BluetoothControl.getInstance().sendControl1(percent);
				}else if(listView==listView2){
					count2 = count;
					BluetoothControl.getInstance().sendControl2(percent);
				}
			}
			if (listener!=null) {
				listener.updateCount(count1,count2);
			}
		}
	}

	@Override
	public void removeShape(ProgrammingListView listView, ShapeInfo shapeInfo,
			int count) {

		// Stores the list's new count and deletes the shape's row from that list's database by
		// shapeId.
		if (listView == listView1) {
			count1 = count;
			getDbHelper1().deleteItem(shapeInfo.shapeId);
		} else if (listView == listView2) {
			count2 = count;
			getDbHelper2().deleteItem(shapeInfo.shapeId);
		}
		
		if (listener!=null) {
			listener.updateCount(this.count1,this.count2);
		}
	}

	/**
	 * Maps icon indexes 0 to 4 to their drawables; any other index gives 0.
	 */
	private int getResIDByIndex(int index) {
		if (index == 0) {
			return R.mipmap.shape1;
		} else if (index == 1) {
			return R.mipmap.shape2;
		} else if (index == 2) {
			return R.mipmap.shape3;
		} else if (index == 3) {
			return R.mipmap.shape4;
		} else if (index == 4) {
			return R.mipmap.shape5;
		}
		return 0;
	}

}

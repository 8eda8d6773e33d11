/*
 * Shows a six-page tutorial in a ViewPager with a RadioGroup of page buttons kept in step both
 * ways, and sends analytics to Answers and Google Analytics on entry, on each page selection and
 * on the start button. onCreate inflates one page per index of the three parallel resource arrays
 * and hands that fixed list to an adapter that attaches and detaches those same view instances.
 * Selecting a page checks the matching radio button. Checking a button scrolls the pager. The
 * start button opens LoginPage and finishes this activity. The listeners use mTracker, mViewPager
 * and mRadio, which are only set in onCreate.
 */
package com.veltatec.circo.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.veltatec.circo.utils.UI;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LevelStartEvent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;

public class TutorialActivity extends Activity {
	ViewPager mViewPager;
	/**
	 * Index i across imgRes, titleRes and msgRes together forms page i; the loop runs over
	 * imgRes.length, so the other two arrays need at least that many entries, and the six radio
	 * cases assume exactly six pages.
	 */
	int[] imgRes = {R.drawable.tutorial_1, R.drawable.tutorial_2, R.drawable.tutorial_3, R.drawable.tutorial_4, R.drawable.tutorial_5, R.drawable.tutorial_6};
	int[] titleRes = {R.string.tutorial_1_title, R.string.tutorial_2_title, R.string.tutorial_3_title, R.string.tutorial_4_title, R.string.tutorial_5_title, R.string.tutorial_6_title};
	int[] msgRes = {R.string.tutorial_1_msg, R.string.tutorial_2_msg, R.string.tutorial_3_msg, R.string.tutorial_4_msg, R.string.tutorial_5_msg, R.string.tutorial_6_msg};
	RadioGroup mRadio;
	private Tracker mTracker;
	private CircoApp application ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UI.hideActionBar(this);
		// Answers must be registered through Fabric before Answers.getInstance() is called below
		// and in the listeners.
		Fabric.with(this, new Answers());

		setContentView(R.layout.tutorial_page);

    // Get the default tracker for the application.
    application = (CircoApp) getApplication();
    mTracker = application.getDefaultTracker();
		Answers.getInstance().logLevelStart(
			new LevelStartEvent()
				.putLevelName("TutorialActivity")
		);
		//GoogleTracker START
		mTracker.setScreenName("TutorialActivity");
    // The screen hit is sent before the three tracker settings change, so those settings apply to
    // later hits from this tracker; each listener repeats the same block.
    mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    mTracker.enableAutoActivityTracking(false);
    mTracker.enableAdvertisingIdCollection(true);
    mTracker.enableExceptionReporting(true);
    //GoogleTracker END
    mTracker.send(new HitBuilders.EventBuilder()
      .setCategory("TutorialActivity")
      .setAction("enter")
      .setLabel("welcome")
      .build());

    //set viewPager
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		getLayoutInflater();
		LayoutInflater mInflater = LayoutInflater.from(this);
		List<View> viewList = new ArrayList<View>();
		for (int i=0; i<imgRes.length; i++) {
			// A null parent means the pages are not attached here; the adapter adds them to the
			// pager later.
			final View tmp = mInflater.inflate(R.layout.tutorial_intro, null);
			viewList.add(tmp);
			// tutorial_intro must contain tutor_pic, tutor_title and tutor, or findViewById
			// returns null and the next call fails.
			ImageView img = (ImageView) tmp.findViewById(R.id.tutor_pic);
			img.setImageResource(imgRes[i]);
			TextView title = (TextView) tmp.findViewById(R.id.tutor_title);
			title.setText(getString(titleRes[i]));
			TextView msg = (TextView) tmp.findViewById(R.id.tutor);
			msg.setText(getString(msgRes[i]));
		}
		mViewPager.setAdapter(new MyViewPagerAdapter(viewList));
		// The page listener is registered after this call, so no "Page1" event is logged for the
		// first page at startup; entry is covered by the events sent above.
		mViewPager.setCurrentItem(0);
		mViewPager.setOnPageChangeListener(listener);
		// set RadioGroup
		mRadio = (RadioGroup) findViewById(R.id.radiogroup);
		mRadio.setOnCheckedChangeListener(changeListener);
		((TextView) findViewById(R.id.startButton)).setOnClickListener(clickListener);
	}

	/**
	 * Keeps every page view alive for the whole activity; the view itself is the key object
	 * ViewPager stores for each position.
	 */
	class MyViewPagerAdapter extends PagerAdapter {
		private List<View> mListViews;

		public MyViewPagerAdapter(List<View> mListViews) {
			this.mListViews = mListViews;// 构造方法，参数是我们的页卡，这样比较方便。
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The view is only detached; it stays in mListViews so instantiateItem can attach the
			// same instance again later.
			container.removeView((View) object);// 删除页卡
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) { // 这个方法用来实例化页卡
			View view = mListViews.get(position);
			// A view can have only one parent, so this relies on destroyItem having detached this
			// view before its position is instantiated again.
			container.addView(view);// 添加页卡
			return view;
		}

		@Override
		public int getCount() {
			return mListViews.size();// 返回页卡的数量
		}

		public boolean isViewFromObject(View arg0, Object arg1) {
			// Identity comparison works because instantiateItem returns the page view itself as
			// the key.
			return arg0 == arg1;
		}
	}
	/**
	 * Maps radioButton1..6 to page indices 0..5 with smooth scrolling; any other id is ignored.
	 */
	RadioGroup.OnCheckedChangeListener changeListener = new RadioGroup.OnCheckedChangeListener() {
		public void onCheckedChanged(RadioGroup group, int id) {
			switch (id) {
			case R.id.radioButton1:
				mViewPager.setCurrentItem(0, true);
				break;
			case R.id.radioButton2:
				mViewPager.setCurrentItem(1, true);
				break;
			case R.id.radioButton3:
				mViewPager.setCurrentItem(2, true);
				break;
			case R.id.radioButton4:
				mViewPager.setCurrentItem(3, true);
				break;
			case R.id.radioButton5:
				mViewPager.setCurrentItem(4, true);
				break;
			case R.id.radioButton6:
				mViewPager.setCurrentItem(5, true);
				break;
			}
		}
	};
	/**
	 * Logs the start event, opens LoginPage, then calls finish so that Back from the login screen
	 * does not return to the tutorial.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Answers.getInstance().logLevelStart(
			   new LevelStartEvent()
						.putLevelName("Start Application")
			);
			//GoogleTracker START
			mTracker.setScreenName("TutorialActivity");
			mTracker.send(new HitBuilders.ScreenViewBuilder().build());
			mTracker.enableAutoActivityTracking(false);
			mTracker.enableAdvertisingIdCollection(true);
			mTracker.enableExceptionReporting(true);
			//GoogleTracker END
			mTracker.send(new HitBuilders.EventBuilder()
				.setCategory("TutorialActivity")
				.setAction("Click")
				.setLabel("Start Application")
				.build());
			Intent intent = new Intent(getApplication(), LoginPage.class);
			startActivity(intent);
			finish();
		}
	};
	/**
	 * Only onPageSelected acts; scroll progress and drag-state callbacks are left empty.
	 */
	ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}
		public void onPageScrollStateChanged(int arg0) {
		}
		// arg0 is the newly selected index; each case checks button arg0+1 and logs "Page" arg0+1,
		// e.g. swiping to index 2 checks radioButton3 and sends "TutorialActivity Page3" to both
		// trackers.
		public void onPageSelected(int arg0) {
			switch (arg0) {
			case 0:
				// check fires changeListener, which calls setCurrentItem with the index already
				// selected; RadioGroup.check does nothing for the button already checked, so a tap
				// on a radio button does not loop back through here a second time.
				mRadio.check(R.id.radioButton1);
				Answers.getInstance().logLevelStart(
				   new LevelStartEvent()
							.putLevelName("TutorialActivity Page1")
				);
				//GoogleTracker START
				mTracker.setScreenName("TutorialActivity");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        mTracker.enableAutoActivityTracking(false);
        mTracker.enableAdvertisingIdCollection(true);
        mTracker.enableExceptionReporting(true);
        //GoogleTracker END
        mTracker.send(new HitBuilders.EventBuilder()
          .setCategory("TutorialActivity")
          .setAction("move")
          .setLabel("TutorialActivity Page1")
          .build());
				break;
			case 1:
				mRadio.check(R.id.radioButton2);
				Answers.getInstance().logLevelStart(
				   new LevelStartEvent()
							.putLevelName("TutorialActivity Page2")
				);
				//GoogleTracker START
				mTracker.setScreenName("TutorialActivity");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        mTracker.enableAutoActivityTracking(false);
        mTracker.enableAdvertisingIdCollection(true);
        mTracker.enableExceptionReporting(true);
        //GoogleTracker END
        mTracker.send(new HitBuilders.EventBuilder()
          .setCategory("TutorialActivity")
          .setAction("move")
          .setLabel("TutorialActivity Page2")
          .build());
				break;
			case 2:
				mRadio.check(R.id.radioButton3);
				Answers.getInstance().logLevelStart(
				   new LevelStartEvent()
							.putLevelName("TutorialActivity Page3")
				);
				//GoogleTracker START
				mTracker.setScreenName("TutorialActivity");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        mTracker.enableAutoActivityTracking(false);
        mTracker.enableAdvertisingIdCollection(true);
        mTracker.enableExceptionReporting(true);
        //GoogleTracker END
        mTracker.send(new HitBuilders.EventBuilder()
          .setCategory("TutorialActivity")
          .setAction("move")
          .setLabel("TutorialActivity Page3")
          .build());
				break;
			case 3:
				mRadio.check(R.id.radioButton4);
				Answers.getInstance().logLevelStart(
				   new LevelStartEvent()
							.putLevelName("TutorialActivity Page4")
				);
				//GoogleTracker START
				mTracker.setScreenName("TutorialActivity");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        mTracker.enableAutoActivityTracking(false);
        mTracker.enableAdvertisingIdCollection(true);
        mTracker.enableExceptionReporting(true);
        //GoogleTracker END
        mTracker.send(new HitBuilders.EventBuilder()
          .setCategory("TutorialActivity")
          .setAction("move")
          .setLabel("TutorialActivity Page4")
          .build());
				break;
			case 4:
				mRadio.check(R.id.radioButton5);
				Answers.getInstance().logLevelStart(
				   new LevelStartEvent()
							.putLevelName("TutorialActivity Page5")
				);
				//GoogleTracker START
				mTracker.setScreenName("TutorialActivity");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        mTracker.enableAutoActivityTracking(false);
        mTracker.enableAdvertisingIdCollection(true);
        mTracker.enableExceptionReporting(true);
        //GoogleTracker END
        mTracker.send(new HitBuilders.EventBuilder()
          .setCategory("TutorialActivity")
          .setAction("move")
          .setLabel("TutorialActivity Page5")
          .build());
				break;
			case 5:
				mRadio.check(R.id.radioButton6);
				Answers.getInstance().logLevelStart(
				   new LevelStartEvent()
							.putLevelName("TutorialActivity Page6")
				);
				//GoogleTracker START
				mTracker.setScreenName("TutorialActivity");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        mTracker.enableAutoActivityTracking(false);
        mTracker.enableAdvertisingIdCollection(true);
        mTracker.enableExceptionReporting(true);
        //GoogleTracker END
        mTracker.send(new HitBuilders.EventBuilder()
          .setCategory("TutorialActivity")
          .setAction("move")
          .setLabel("TutorialActivity Page6")
          .build());
				break;
			default:
				// Indices above 5 cannot occur with six pages, so nothing is logged for them.
				break;
			}
		}
	};
}

package com.ralronex.aReader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralronex.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A vertical layout around one scrolling view (GridView, ListView or ScrollView). The header
 * (refresh_header) sits above it, hidden by a negative top margin, and the footer (refresh_footer)
 * below it. Dragging down while the content is at its top pulls the header in, dragging up while
 * it is at its bottom pulls the footer in, both following the finger. Releasing once the header
 * or footer shows in full starts a refresh: the listener is called, and it ends the refresh with
 * onHeaderRefreshComplete() or onFooterRefreshComplete().
 */
public class PullToRefreshView extends LinearLayout {
	private static final int PULL_TO_REFRESH = 2;
	private static final int RELEASE_TO_REFRESH = 3;
	private static final int REFRESHING = 4;

	private static final int PULL_NONE = 0;
	private static final int PULL_DOWN_STATE = 1;
	private static final int PULL_UP_STATE = 2;

	private View mHeaderView;
	private View mFooterView;
	private View mContentView;
	private ImageView mHeaderImageView;
	private ImageView mFooterImageView;
	private ProgressBar mHeaderProgressBar;
	private ProgressBar mFooterProgressBar;
	private TextView mHeaderTextView;
	private TextView mHeaderUpdateTextView;
	private TextView mFooterTextView;
	private int mHeaderViewHeight;
	private int mFooterViewHeight;
	private int mHeaderState = PULL_TO_REFRESH;
	private int mFooterState = PULL_TO_REFRESH;
	private int mPullState = PULL_NONE;
	private int mLastMotionX;
	private int mLastMotionY;
	private int mTouchSlop;
	private OnHeaderRefreshListener mOnHeaderRefreshListener;
	private OnFooterRefreshListener mOnFooterRefreshListener;

	public PullToRefreshView(Context context) {
		super(context);
		init();
	}

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOrientation(LinearLayout.VERTICAL);
		mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		LayoutInflater inflater = LayoutInflater.from(getContext());
		mContentView = getChildAt(0);

		mHeaderView = inflater.inflate(R.layout.refresh_header, this, false);
		mHeaderImageView = (ImageView) mHeaderView.findViewById(R.id.pull_to_refresh_image);
		mHeaderProgressBar = (ProgressBar) mHeaderView.findViewById(R.id.pull_to_refresh_progress);
		mHeaderTextView = (TextView) mHeaderView.findViewById(R.id.pull_to_refresh_text);
		mHeaderUpdateTextView = (TextView) mHeaderView.findViewById(R.id.pull_to_refresh_updated_at);
		mHeaderViewHeight = measureHeight(mHeaderView);
		LayoutParams params = (LayoutParams) mHeaderView.getLayoutParams();
		params.topMargin = -mHeaderViewHeight;
		addView(mHeaderView, 0, params);

		// The content fills this view, so the footer stays below its bottom until pulled up.
		mFooterView = inflater.inflate(R.layout.refresh_footer, this, false);
		mFooterImageView = (ImageView) mFooterView.findViewById(R.id.pull_to_load_image);
		mFooterProgressBar = (ProgressBar) mFooterView.findViewById(R.id.pull_to_load_progress);
		mFooterTextView = (TextView) mFooterView.findViewById(R.id.pull_to_load_text);
		mFooterViewHeight = measureHeight(mFooterView);
		addView(mFooterView);
	}

	private int measureHeight(View child) {
		int width = MeasureSpec.makeMeasureSpec(getResources().getDisplayMetrics().widthPixels, MeasureSpec.AT_MOST);
		int height = child.getLayoutParams().height;
		child.measure(width, height > 0 ? MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		return child.getMeasuredHeight();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		int x = (int) e.getX();
		int y = (int) e.getY();
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = x;
			mLastMotionY = y;
			mPullState = PULL_NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			// Once intercepted, this move goes to the child as a cancel, so it is applied here.
			if (startPull(x - mLastMotionX, y - mLastMotionY)) {
				pull(y - mLastMotionY);
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		int x = (int) e.getX();
		int y = (int) e.getY();
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Taken so that the moves come here when no child takes the touch.
			mLastMotionX = x;
			mLastMotionY = y;
			mPullState = PULL_NONE;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (mPullState != PULL_NONE || startPull(x - mLastMotionX, y - mLastMotionY))
				pull(y - mLastMotionY);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			release();
			return true;
		}
		return super.onTouchEvent(e);
	}

	/**
	 * A vertical drag past the touch slop starts a pull when the content cannot scroll further
	 * that way and no refresh is running.
	 */
	private boolean startPull(int deltaX, int deltaY) {
		if (mHeaderView == null || mHeaderState == REFRESHING || mFooterState == REFRESHING
				|| Math.abs(deltaY) <= mTouchSlop || Math.abs(deltaY) < Math.abs(deltaX))
			return false;
		if (deltaY > 0 && !canContentScroll(-1))
			mPullState = PULL_DOWN_STATE;
		else if (deltaY < 0 && !canContentScroll(1))
			mPullState = PULL_UP_STATE;
		return mPullState != PULL_NONE;
	}

	private boolean canContentScroll(int direction) {
		return mContentView != null && mContentView.canScrollVertically(direction);
	}

	/**
	 * Moves the header or footer in by the distance the finger has gone since it went down.
	 */
	private void pull(int deltaY) {
		if (mPullState == PULL_DOWN_STATE) {
			int topMargin = Math.max(deltaY, 0) - mHeaderViewHeight;
			setHeaderTopMargin(topMargin);
			setHeaderState(topMargin >= 0 ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
		} else if (mPullState == PULL_UP_STATE) {
			int up = Math.max(-deltaY, 0);
			setHeaderTopMargin(-mHeaderViewHeight - up);
			setFooterState(up >= mFooterViewHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
		}
	}

	private void release() {
		if (mPullState == PULL_DOWN_STATE) {
			if (mHeaderState == RELEASE_TO_REFRESH) {
				setHeaderTopMargin(0);
				setHeaderState(REFRESHING);
				if (mOnHeaderRefreshListener != null)
					mOnHeaderRefreshListener.onHeaderRefresh(this);
			} else
				setHeaderTopMargin(-mHeaderViewHeight);
		} else if (mPullState == PULL_UP_STATE) {
			if (mFooterState == RELEASE_TO_REFRESH) {
				setHeaderTopMargin(-mHeaderViewHeight - mFooterViewHeight);
				setFooterState(REFRESHING);
				if (mOnFooterRefreshListener != null)
					mOnFooterRefreshListener.onFooterRefresh(this);
			} else
				setHeaderTopMargin(-mHeaderViewHeight);
		}
		mPullState = PULL_NONE;
	}

	private void setHeaderTopMargin(int topMargin) {
		LayoutParams params = (LayoutParams) mHeaderView.getLayoutParams();
		params.topMargin = topMargin;
		mHeaderView.setLayoutParams(params);
	}

	private void setHeaderState(int state) {
		mHeaderState = state;
		showState(state, mHeaderImageView, mHeaderProgressBar, mHeaderTextView,
				R.string.pull_to_refresh_pull_label, R.string.pull_to_refresh_release_label,
				R.string.pull_to_refresh_refreshing_label);
	}

	private void setFooterState(int state) {
		mFooterState = state;
		showState(state, mFooterImageView, mFooterProgressBar, mFooterTextView,
				R.string.pull_to_refresh_footer_pull_label, R.string.pull_to_refresh_footer_release_label,
				R.string.pull_to_refresh_footer_refreshing_label);
	}

	// The arrow turns round once a release would refresh, and gives way to the progress bar while
	// refreshing.
	private static void showState(int state, ImageView image, ProgressBar progress, TextView text,
			int pullLabel, int releaseLabel, int refreshingLabel) {
		image.setVisibility(state == REFRESHING ? View.GONE : View.VISIBLE);
		image.setRotation(state == RELEASE_TO_REFRESH ? 180 : 0);
		progress.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		text.setText(state == REFRESHING ? refreshingLabel
				: state == RELEASE_TO_REFRESH ? releaseLabel : pullLabel);
	}

	public void onHeaderRefreshComplete() {
		setHeaderState(PULL_TO_REFRESH);
		mHeaderUpdateTextView.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		mHeaderViewHeight = measureHeight(mHeaderView);
		setHeaderTopMargin(-mHeaderViewHeight);
	}

	public void onFooterRefreshComplete() {
		setFooterState(PULL_TO_REFRESH);
		setHeaderTopMargin(-mHeaderViewHeight);
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener headerRefreshListener) {
		mOnHeaderRefreshListener = headerRefreshListener;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener footerRefreshListener) {
		mOnFooterRefreshListener = footerRefreshListener;
	}

	public interface OnHeaderRefreshListener {
		public void onHeaderRefresh(PullToRefreshView view);
	}

	public interface OnFooterRefreshListener {
		public void onFooterRefresh(PullToRefreshView view);
	}
}

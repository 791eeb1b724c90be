/*
 * Provides a pan-tilt-zoom control pane for one camera resource: a draggable knob, zoom buttons
 * and numbered preset buttons, each sending commands through MCHelper on the channel given to
 * setChannel. Pressing the knob hands the gesture to the MyFramelayout background. It moves the
 * knob, turns the offset into one of four direction codes and calls onDirectionChanged and
 * onTouchEnd to start and stop turning. The TextView given to setDescription shows each action and
 * reverts when it ends. A confirmed single tap on the root dismisses the pane through the
 * activity's back handling, and onDetach notifies the dismiss listener.
 */
package com.melraro.va.app.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melraro.android.mymodule.app2.R;
import com.melraro.channel.TSChannel;
import com.melraro.client.MCHelper;

import javax.xml.parsers.ParserConfigurationException;

@TargetApi(13)
public class PTZCtrlPaneFragment extends Fragment implements OnDirectionChangedListener, OnTouchEndListener {

	public static final String KEY_MARGIN_BOTTOM = "key_margin_bottom";
	public static final String EXTRA_PUID = "extra_puid";
	public static final String EXTRA_RES_IDX = "extra_res_idx";
	/* 状态数组 */
	private static final int[] STATE_NORMAL = new int[] {};
	/**
	 * A StateListDrawable uses the first state set that matches, and the empty set matches any
	 * state, so the pressed image must be added before the normal one.
	 */
	private static final int[] STATE_PRESSED = new int[] { android.R.attr.state_pressed};

	/**
	 * Gates both the start of a knob drag and MyFramelayout's handling of it; turning it off
	 * mid-drag stops the knob from following the finger.
	 */
	private boolean mDragable = true;
	private int mBottomMargin;
	private DialogInterface.OnDismissListener mOnDismissListener;
	private TextView mDesc;
	/**
	 * The description text captured by setDescription, put back whenever setPTZMoveDesc gets null.
	 */
	private String mOrignalDesc;
	private TSChannel mChannel;
	private MCHelper.ResInfo mResInfo;

	public void setOnDismissListener(DialogInterface.OnDismissListener mOnDismissListener) {
		this.mOnDismissListener = mOnDismissListener;
	}


	public void setDragable(boolean dragable) {
		this.mDragable = dragable;
	}

	public boolean isDragable() {
		return mDragable;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(getArguments() != null){
			// Without an arguments bundle mBottomMargin stays 0; with a bundle that lacks the key,
			// the activity_vertical_margin dimension is used.
			mBottomMargin = getArguments().getInt(KEY_MARGIN_BOTTOM, getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin));
		}
	}
	
	/**
	 * Until both values are non-null, every PTZ command below is skipped while the UI still
	 * reacts.
	 */
	public void setChannel(TSChannel channel, MCHelper.ResInfo resInfo){
		mChannel = channel;
		mResInfo = resInfo;
	}

	/**
	 * Set in onCreateView; setPresetContainerVisibility needs it, so it must not be called before
	 * the view is created.
	 */
	private View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_ptz_ctrl_pane, container, false);
		View preset_pos_container = view.findViewById(R.id.preset_pos_container);
		// The cast requires the preset container's parent in the layout to be a LinearLayout.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)preset_pos_container.getLayoutParams();
		params.bottomMargin = mBottomMargin;
		return view;
	}

	private ImageButton mTurnCtrlButton;
	private ImageButton mZoomInButton;
	private ImageButton mZoomOutButton;
	private GestureDetector mGestureDetector;
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mTurnCtrlButton = (ImageButton)view.findViewById(R.id.ptz_ctrl_pane_turn_ctrl_btn);
		mZoomInButton = (ImageButton)view.findViewById(R.id.ptz_ctrl_pane_zoom_in_ctrl_btn);
		StateListDrawable sld = null;
		sld = new StateListDrawable();
		sld.addState(STATE_PRESSED, getResources().getDrawable(R.drawable.ptz_ctrl_pane_zoom_in_pressed));
		sld.addState(STATE_NORMAL, getResources().getDrawable(R.drawable.ptz_ctrl_pane_zoom_in));
		mZoomInButton.setImageDrawable(sld);
		mZoomOutButton = (ImageButton)view.findViewById(R.id.ptz_ctrl_pane_zoom_out_ctrl_btn);
		sld = new StateListDrawable();
		sld.addState(STATE_PRESSED, getResources().getDrawable(R.drawable.ptz_ctrl_pane_zoom_out_pressed));
		sld.addState(STATE_NORMAL, getResources().getDrawable(R.drawable.ptz_ctrl_pane_zoom_out));
		mZoomOutButton.setImageDrawable(sld);
		// The layout must declare this id as MyFramelayout; setFragment gives it access to
		// mDragable.
		final MyFramelayout paneBg = (MyFramelayout)view.findViewById(R.id.ptz_ctrl_pane_bg);
		paneBg.setFragment(this);
		
		mTurnCtrlButton.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true on ACTION_DOWN makes the button the touch target, so later events
				// pass through paneBg.onInterceptTouchEvent, which now returns true and takes the
				// rest of the drag. mDirection is reset to 0 so the first computed direction
				// always counts as a change. The background must be a TransitionDrawable, or the
				// cast throws.
				if(event.getAction() == MotionEvent.ACTION_DOWN && mDragable){
					paneBg.mIntercapt = true;
					paneBg.mChild = v;
					paneBg.mOnDirectionChangedListener = PTZCtrlPaneFragment.this;
					paneBg.mOnTouchEndListener = PTZCtrlPaneFragment.this;
					paneBg.mDirection = 0;
					TransitionDrawable dra = (TransitionDrawable) paneBg.getBackground();
					dra.startTransition(200);
				}
				return true;
			}
		});
		
		mZoomInButton.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Zoom in starts on press and stops on release or cancel; returning false lets the
				// ImageButton still handle the event, so its pressed image shows.
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					setPTZMoveDesc(getString(R.string.move_nearly));
					if(mChannel != null && mResInfo != null){
						MCHelper.turnPTZ(mChannel, mResInfo.getPuid(), mResInfo.getIdx(), "C_PTZ_ZoomInPicture");
					}
				}else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
					setPTZMoveDesc(null);

					if(mChannel != null && mResInfo != null){
						MCHelper.turnPTZ(mChannel, mResInfo.getPuid(), mResInfo.getIdx(), "C_PTZ_StopPictureZoom");
					}
				}
				return false;
			}
		});
		
		mZoomOutButton.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Mirrors the zoom-in button but sends ZoomOut, with the same stop command on
				// release.
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					setPTZMoveDesc(getString(R.string.move_far));
					if(mChannel != null && mResInfo != null){
						MCHelper.turnPTZ(mChannel, mResInfo.getPuid(), mResInfo.getIdx(), "C_PTZ_ZoomOutPicture");
					}

				}else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
					setPTZMoveDesc(null);

					if(mChannel != null && mResInfo != null){
						MCHelper.turnPTZ(mChannel, mResInfo.getPuid(), mResInfo.getIdx(), "C_PTZ_StopPictureZoom");
					}

				}
				return false;
			}
		});
		
		// Only a confirmed single tap, one not followed by a second tap, dismisses the pane.
		mGestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener(){
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				dismissSelf();
				return true;
			}
		});
		
		view.findViewById(R.id.ptz_ctrl_pane_root).setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);
			}
		});
		
		final ViewGroup container = (ViewGroup)view.findViewById(R.id.preset_pos_container);
		View.OnClickListener listener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final CheckedTextView text = (CheckedTextView)v;
				// Each preset button's label must be an integer, which is used as the preset
				// position; other text throws NumberFormatException.
				final int pos = Integer.parseInt(text.getText().toString());
				text.setEnabled(false);
				
				String desc = String.format(getString(R.string.move_to_position_x), pos);
				setPTZMoveDesc(desc);
				
				if(mChannel != null && mResInfo != null){
					MCHelper.movePTZ2Position(mChannel, mResInfo.getPuid(), mResInfo.getIdx(), pos);
				}

				// Every preset button stays disabled until the delayed task below runs, so a
				// second preset cannot be sent during that time.
				for(int i=0; i < container.getChildCount(); i++){
					View child = container.getChildAt(i);
					child.setEnabled(false);
				}
				
				// After 600 ms the button is unchecked, the description is restored and every
				// button is re-enabled.
				text.postDelayed(new Runnable() {
					@Override
					public void run() {
						text.setChecked(false);
						setPTZMoveDesc(null);
						for(int i=0; i < container.getChildCount(); i++){
							View child = container.getChildAt(i);
							child.setEnabled(true);
						}
					}
				}, 600);
			}
		};
		
		
		View.OnLongClickListener llistener = new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				final TextView text = (TextView)v;
				final int pos = Integer.parseInt(text.getText().toString());
				
				// Saving a preset needs confirmation; on OK the camera's current position is
				// stored under this number.
				new AlertDialog.Builder(getActivity()).setMessage(String.format(getString(R.string.sure_to_set_preset_pos_x), pos))
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							if(mChannel != null && mResInfo != null){
								MCHelper.setPTZPosition(mChannel, mResInfo.getPuid(), mResInfo.getIdx(), pos);
							}
						} catch (ParserConfigurationException e) {
							e.printStackTrace();
							
						}
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.setTitle(R.string.set_ptz_pos)
				.show();
				// Returning true consumes the long press, so the click handler does not also move
				// to the preset.
				return true;
			}
		};
		
		// Every direct child of the container gets both listeners, so it should hold only preset
		// buttons.
		for(int i=0; i < container.getChildCount(); i++){
			View child = container.getChildAt(i);
			child.setOnClickListener(listener);
			child.setOnLongClickListener(llistener);
		}
	}

	public void setPresetContainerVisibility(int v) {
		View cnt = view.findViewById(R.id.preset_pos_container);
		cnt.setVisibility(v);
	}

	/**
	 * Passing null turns later status updates into no-ops but leaves the earlier original text in
	 * place.
	 */
	public void setDescription(TextView desc) {
		mDesc = desc;
		if(desc != null){
			mOrignalDesc = desc.getText().toString();
		}
	}
	
	
	/**
	 * The joystick background. While a drag is active it intercepts touches, keeps the knob inside
	 * a circle and reports direction changes and the end of the drag.
	 */
	@SuppressWarnings("deprecation")
	public static class MyFramelayout extends FrameLayout {

		public MyFramelayout(Context context) {
			super(context);
		}

		public MyFramelayout(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public MyFramelayout(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}
		
		private PTZCtrlPaneFragment mFragment;
		public void setFragment(PTZCtrlPaneFragment fragment){
			mFragment = fragment;
			
		}

		protected boolean mIntercapt = false;
		protected OnDirectionChangedListener mOnDirectionChangedListener;
		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			// True only between the knob's ACTION_DOWN and the following up or cancel, so the
			// knob's move events reach this layout's onTouchEvent.
			return mIntercapt;
		}
		@Override
		public boolean canScrollHorizontally(int direction) {
			// Reports horizontal scrollability only while a drag is active, so ancestors that ask
			// before taking a horizontal swipe see the view as scrollable.
			return mIntercapt;
		}



		protected byte mDirection;
		protected OnTouchEndListener mOnTouchEndListener;
		protected View mChild = null;
		@SuppressWarnings("deprecation")
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Acts only while a knob is held and dragging is allowed, and always consumes the
			// event.
			if(mChild != null && mFragment.mDragable){
				LayoutParams p = (LayoutParams) mChild.getLayoutParams();
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					// Ends the drag: the knob goes back to centre gravity with zero margins,
					// interception stops, the fragment is told, and the background transition is
					// reversed.
					mIntercapt = false;
					p.topMargin = 0;
					p.leftMargin = 0;
					p.gravity = Gravity.CENTER;
					mChild = null;
					if(mOnTouchEndListener != null){
						mOnTouchEndListener.onTouchEnd();
					}
					requestLayout();
					
					TransitionDrawable dra = (TransitionDrawable) getBackground();
					dra.reverseTransition(200);
					break;
				case MotionEvent.ACTION_MOVE:
					
					// radio is how far the knob centre may move from the pane centre, e.g. a
					// 300-px pane and a 100-px knob give 100; ex and ey are the touch's offset
					// from the pane centre.
					int radio = (getWidth() - mChild.getWidth())/2;
					int ex = (int)(event.getX() - getWidth()/2);
					int ey = (int)(event.getY() - getHeight()/2);
					int offsetX = (p.leftMargin + mChild.getWidth() / 2) - getWidth() / 2;
					int leftLimit = p.leftMargin - radio;
					int offsetY = (p.topMargin + mChild.getHeight() / 2) - getHeight() / 2;
					int topLimit = p.topMargin - radio;
					float dis1 = (float)Math.sqrt(Math.pow(ex, 2) + Math.pow(ey, 2));
					int px=0,py=0;
					// Example: a touch at (290,150) in a 300x300 pane gives ex=140, ey=0 and
					// dis1=140, which is beyond 100, so it is scaled to px=100, py=0.
					if( dis1 < radio ){
						px = ex;
						py = ey;
					}else{
						// clamp the knob to the edge of the pane's circle
						px = (int)(radio * ex / dis1);
						py = (int)(radio * ey / dis1);
					}
					
					// A centred knob has margins of radio, so adding radio turns the centre offset
					// into margins, e.g. px=100 gives leftMargin 200, which puts the knob at the
					// right edge; LEFT|TOP gravity makes the margins count from the corner.
					p.leftMargin = px+radio;
					p.topMargin = py+radio;
					p.gravity = Gravity.LEFT | Gravity.TOP;
					
					// Directions are checked only at half the radius or more, so moves near the
					// centre keep the current direction.
					if( dis1 >= radio / 2 ){
						byte dir = getDirection(ex, ey);
						// The direction is recorded only when the listener accepts it, or when
						// there is no listener.
						if(dir != mDirection && onDirectionChanged(dir)){
							mDirection = dir;
						}
					}
					requestLayout();
					break;
				default:
					break;
				}
			}
			return true;
		}
		
		private boolean onDirectionChanged(byte dir){
			Log.w("View", "onDirectionChanged : " + dir);
			return mOnDirectionChangedListener == null || mOnDirectionChangedListener.onDirectionChanged(dir);
		}
		
		private byte getDirection(int ex, int ey){
			// Screen y grows downward, so a positive ey gives 1 (bottom); vertical wins only when
			// |ey| is strictly larger, so ex=30, ey=-30 gives 2 (right).
			return Math.abs(ey) > Math.abs(ex) ? (byte) (ey > 0 ? 1 : -1) : (byte)(ex > 0 ? 2 : -2);
		}

	}


	private void setPTZMoveDesc(String text) {
		if(mDesc != null){
			// null restores the captured original text; with no TextView set this does nothing.
			mDesc.setText( text == null ? mOrignalDesc : text);
		}
	}
	


	/**
	 * Dismisses by calling the host activity's back handling; does nothing once the fragment is
	 * detached.
	 */
	protected void dismissSelf() {
		Activity activity = getActivity();
		if(activity != null){
			activity.onBackPressed();
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle args = getArguments();
		
	}
	
	@Override
	public boolean onDirectionChanged(byte direction) {
		// Unknown codes, including 0, send nothing; the method always returns true, so the pane
		// always records the new direction.
		String operation = null;
		switch (direction) {
		case -1:
			operation = "C_PTZ_StartTurnUp";
			setPTZMoveDesc(getString(R.string.up));
			break;
		case 1:
			operation = "C_PTZ_StartTurnDown";
			setPTZMoveDesc(getString(R.string.down));
			break;
		case -2:
			operation = "C_PTZ_StartTurnLeft";
			setPTZMoveDesc(getString(R.string.left));
			break;
		case 2:
			operation = "C_PTZ_StartTurnRight";
			setPTZMoveDesc(getString(R.string.right));
			break;

		default:
			return true;
		}
		
		if(operation != null){
			if(mChannel != null && mResInfo != null){
				MCHelper.turnPTZ(mChannel, mResInfo.getPuid(), mResInfo.getIdx(), operation);
			}
		}
		return true;
	}
	
	@Override
	public boolean onTouchEnd() {
		// Ending a drag in any direction sends the one stop command and restores the description.
		setPTZMoveDesc(null);
		if(mChannel != null && mResInfo != null){
			MCHelper.turnPTZ(mChannel, mResInfo.getPuid(), mResInfo.getIdx(), "C_PTZ_StopTurn");
		}
		return true;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		if(mOnDismissListener != null){
			// The dialog argument is always null here, so the listener must not use it.
			mOnDismissListener.onDismiss(null);
		}
	}
	
}

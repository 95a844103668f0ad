/*
 * Drives the editing screen in which a base photo and stacked picture layers are shown in an
 * EffectView, and wires buttons, two side drawers and a shared seek bar to that view. Loaded
 * pictures arrive through onImageLoaded, and initEffectView syncs the view with the activity's
 * base bitmap and tattoo list. Left-drawer options route to edit methods that bind a
 * TattooSliderController to the right drawer's seek bar. effectMode (photo or tattoo layer)
 * decides where touches go and which options accept() shows, while currentMode picks moving or
 * erasing. The busy flag keeps save, rotate, add, edit and back from overlapping asynchronous
 * work, and fragment arguments hold the chosen filter and the layer being edited.
 */
package com.mobile.bizo.tattoolibrary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile.bizo.common.LinearProgressFloatConverter;
import com.mobile.bizo.memePhoto.R;
import com.mobile.bizo.tattoolibrary.OptionElement.LayoutType;
import com.mobile.bizo.tattoolibrary.OptionElement.OptionType;
import com.mobile.bizo.tattoolibrary.OptionElement.SupportedLayers;
import com.mobile.bizo.tattoolibrary.OptionsDrawerController.OptionFilter;
import com.mobile.bizo.tattoolibrary.RotateBitmapTask.RotationAngle;
import com.mobile.bizo.tattoolibrary.TutorialManager.TutorialPart;
import com.mobile.bizo.undobar.UndoBarController;
import com.mobile.bizo.undobar.UndoBarController.UndoBar;
import com.mobile.bizo.undobar.UndoBarController.UndoListener;
import com.mobile.bizo.widget.TextFitHelper;
import com.mobile.bizo.widget.TextFitTextView;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class EffectFragment extends ToolBase implements OptionFilter, ImageLoadCallback {
	/**
	 * Actions handed to the host activity; onAttach casts the activity to this interface, so the
	 * host must implement it.
	 */
	public static interface EffectActionCallback {
		void share();

		void savePhoto(boolean closeOnComplete, Matrix renderMatrix, EffectFilter filter, ResultCallback callback);

		void rotatePhoto(RotationAngle angle, ResultCallback callback);

		void openRate();

		void openTattooPicker(EffectFragment effectFragment);

		void onExited();

		void confirmExit();

		void showTutorial(TutorialPart tutorialPart);
	}

	/**
	 * Completion hook for asynchronous host work; save and rotate set busy before the call and
	 * clear it in onResult.
	 */
	public static interface ResultCallback {
		void onResult(boolean success);
	}

	/**
	 * setMode accepts only MOVE and ERASE; SHARE is written straight into currentMode while a save
	 * runs and is replaced by savedMode once the save succeeds.
	 */
	public static enum Mode {
		MOVE(0),
		ERASE(1),
		SAVE(2),
		SHARE(3);

		private int id;

		private Mode(int id) {
			this.id = id;
		}

		public final int getId() {
			return id;
		}

		/**
		 * Linear scan over the values; an id that matches no constant yields null.
		 */
		public static Mode fromId(int id) {
			for (Mode mode : Mode.values()) {
				if (id == mode.id) {
					return mode;
				}
			}
			return null;
		}
	}

	/**
	 * PHOTO routes touches to the base photo; TATTOO routes them to the active tattoo layer.
	 */
	public static enum EffectMode {
		PHOTO, TATTOO
	}

	/**
	 * Keeps the icon and label of a lower button so updateLowerButtons can swap the icon drawable
	 * and the label colour; the button group is only used for the click listener.
	 */
	public static final class LowerButton {
		public final View icon;
		public final TextFitTextView label;

		public LowerButton(final ViewGroup button, View icon, TextFitTextView label) {
			super();
			this.icon = icon;
			this.label = label;
		}
	}

	/**
	 * Result of layoutFor: upperRow decides whether the right drawer opens after an option click,
	 * and secondaryRow whether the undo button is refreshed.
	 */
	public static final class LayoutFlags {
		public final boolean upperRow;
		public final boolean secondaryRow;

		public LayoutFlags(boolean upperRow, boolean secondaryRow) {
			super();
			this.upperRow = upperRow;
			this.secondaryRow = secondaryRow;
		}
	}

	Mode currentMode = Mode.MOVE;
	private EffectMode effectMode = EffectMode.PHOTO;

	/**
	 * True while a save, rotation or picture load is in progress; add, edit, rotate, save and back
	 * do nothing while it is set.
	 */
	protected boolean busy;
	/**
	 * Set only around the setProgress call in syncSlider, so moving the bar to the tattoo's
	 * current value does not flow back through applyProgress into the tattoo.
	 */
	private boolean syncingSlider;
	private View optionsView;
	private View moveButton;
	private View eraseButton;
	private View undoButton;

	private TextFitTextView moveText;
	private TextFitTextView eraseText;
	private TextFitTextView undoText;

	private int labelColor;
	private int labelDisabledColor;

	private ImageView zoomInButton;
	private ImageView zoomOutButton;
	private SeekBar eraserSizeBar;
	private LowerButton deleteButton;
	private LowerButton editButton;

	private EraseImagePreview erasePreview;
	private LinearLayout erasePreviewContainer;

	protected EffectView effectView;

	private UndoBar resetUndoBar;
	private UndoBar deleteUndoBar;
	private TextFitHelper textFitHelper = new TextFitHelper();

	/**
	 * Picture delivered before the activity or view was ready; onCreateView replays it through
	 * onImageLoaded.
	 */
	private AbstractPicture pendingTattoo;

	/**
	 * Set when initEffectView applies the activity's current tattoo; maybeShowTutorial then skips
	 * the SECOND part.
	 */
	private boolean skipSecondTutorial;
	/**
	 * Session analytics flags: each event is sent at most once per fragment instance, separately
	 * from the once-only flags kept by ContentCounter.
	 */
	private boolean undoAddTracked;
	boolean switchLayerTracked;
	private boolean deleteTracked;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set to receive menu options
		setHasOptionsMenu(true);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Right drawer holding layers, filters and the shared slider; the cast requires the fragment
	 * to be attached to a MainActivity.
	 */
	final RightDrawerPanel getEffectPanel() {
		return ((MainActivity) getActivity()).getLayersDrawer();
	}

	/**
	 * Left drawer listing the options; same MainActivity requirement as getEffectPanel.
	 */
	final OptionsDrawerController getLayerPanel() {
		return ((MainActivity) getActivity()).getMenuDrawer();
	}

	@SuppressLint("WrongCall")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.effect_activity, container, false);

		labelColor = getResources().getColor(R.color.effect_labels_color);
		labelDisabledColor = getResources().getColor(R.color.effect_labels_disabled_color);

		effectView = (EffectView) result.findViewById(R.id.effect_image);

		erasePreview = (EraseImagePreview) result.findViewById(R.id.effect_erase_preview);
		erasePreviewContainer = (LinearLayout) result.findViewById(R.id.effect_erase_preview_container);
		// Written by onErase and read by the preview's draw callback; holds the finger position as
		// fractions of the effect view size.
		final PointF focus = new PointF();
		erasePreview.setDrawCallback(new EraseImagePreview.DrawCallback() {
			@Override
			public void draw(Canvas canvas) {
				canvas.save();
				// Shifts the canvas so the focus point lands in the preview's centre: with a
				// 1000x800 view, a 200x200 preview and focus (0.3, 0.5), translate is (-300+100,
				// -400+100) = (-200, -300), mapping view point (300, 400) to preview (100, 100).
				canvas.translate(-focus.x * effectView.getWidth() + erasePreview.getWidth() / 2, -focus.y * effectView.getHeight() + erasePreview.getHeight() / 2);
				// The effect view's onDraw is called directly to render its content into the
				// preview canvas, which is why the method carries SuppressLint("WrongCall").
				effectView.onDraw(canvas);
				canvas.restore();
			}
		});

		effectView.setBaseActionListener(new BaseEffectView.ActionListener() {
			@Override
			public void onTouchDown() {
				refreshUndo();
			}
		});

		effectView.setActionListener(new EffectView.ActionListener() {
			@Override
			public void onMoveStart() {
				TattooPicture tattoo = effectView.getCurrentTattoo();
				if (tattoo != null) {
					// The matrix is pushed before the move starts, so undo returns the tattoo to
					// where it was before the drag.
					tattoo.pushMatrixAction();
				}
				refreshUndo();
			}

			@Override
			public void onEraseStart() {
				refreshUndo();
				erasePreview.setVisibility(View.VISIBLE);
			}

			@Override
			public void onErase(float focusX, float focusY) {
				focus.set(focusX, focusY);
				// If x goes over the center of the screen the erase preview is
				// moved to either left or right side
				if (focusY < 0.5f) {
					// Only a touch in the top half moves the preview; between 0.45 and 0.55 the
					// previous gravity is kept so it does not flip sides near the middle: x = 0.3
					// puts it right, x = 0.6 left.
					if (focusX < 0.45f) {
						erasePreviewContainer.setGravity(Gravity.RIGHT);
					} else if (focusX > 0.55f) {
						erasePreviewContainer.setGravity(Gravity.LEFT);
					}
				}
				erasePreview.invalidate();
			}

			@Override
			public void onEraseEnd() {
				erasePreview.setVisibility(View.GONE);
			}

			// Removes the active layer with pushAdd set, so restoring it from the delete undo bar
			// pushes an add action again and the add can be undone once more.
			@Override
			public void onActionFinished() {
				dismissUndoBars();
				deleteLayer(true);
				if (!ContentCounter.isUsageUndoAddUniqueSent(getActivity())) {
					MainActivity.sendAnalyticsEvent(getActivity(), "Usage", "Unique",
							"UndoAddTattoo", 1L);
					ContentCounter.setUsageUndoAddUniqueSent(getActivity(), true);
				}
				if (!undoAddTracked) {
					MainActivity.sendAnalyticsEvent(getActivity(), "Usage", "Session",
							"UndoAddTattoo", 1L);
					undoAddTracked = true;
				}
			}
		});

		effectView.setMinScaleMult(getLogger());
		// Starts at the default radius of screen width / 12, e.g. 90 px on a 1080 px wide screen.
		effectView.setEraseRadius(getDefaultEraseRadius());

		optionsView = result.findViewById(R.id.effect_options);
		moveButton = result.findViewById(R.id.effect_move);
		eraseButton = result.findViewById(R.id.effect_erase);
		undoButton = result.findViewById(R.id.effect_undo);
		zoomInButton = (ImageView) result.findViewById(R.id.effect_zoom_in);
		zoomOutButton = (ImageView) result.findViewById(R.id.effect_zoom_out);

		moveText = (TextFitTextView) result.findViewById(R.id.effect_move_text);
		eraseText = (TextFitTextView) result.findViewById(R.id.effect_erase_text);
		undoText = (TextFitTextView) result.findViewById(R.id.effect_undo_text);
		createLowerButton(result, R.id.effect_share, R.drawable.effect_share_selector,
				getString(R.string.menu_save) + " / " + getString(R.string.menu_share), new OnClickListener() {
					@Override
					public void onClick(View view) {
						// Clicks within 1000 ms of the last successful save are ignored;
						// elapsedRealtime is monotonic, so clock changes do not affect the check.
						long now = SystemClock.elapsedRealtime();
						boolean noTime = now - lastSaveTime < 1000;
						if (!busy && !noTime) {
							dismissUndoBars();
							busy = true;
							savedMode = currentMode;
							currentMode = Mode.SHARE;

							// With quiet fixed to true, a successful save shows no confirmation
							// toast; a failed save still shows save_error.
							final boolean quiet = true;
							// The base matrix lets the host render the photo as currently
							// positioned; it is null when the view does not exist.
							Matrix matrix = effectView != null ? effectView.getBaseMatrix() : null;
							callback.savePhoto(true, matrix, getEffectFilter(), new ResultCallback() {
								@Override
								public void onResult(boolean result) {
									if (result) {
										effectView.setSaveState(true);
										currentMode = savedMode;
										if (!quiet) {
											Toast.makeText(getActivity(), R.string.save_confirmation, Toast.LENGTH_SHORT).show();
										}
									} else {
										Toast.makeText(getActivity(), R.string.save_error, Toast.LENGTH_SHORT).show();
									}

									if (result) {
										// lastSaveTime moves only on success, so a failed save can
										// be retried at once while a successful one starts the
										// one-second pause.
										lastSaveTime = SystemClock.elapsedRealtime();
									}
									// busy is cleared on both outcomes so later clicks work again.
									busy = false;
								}
							});
						}
					}
				});
		deleteButton = createLowerButton(result, R.id.effect_delete, R.drawable.effect_delete_tattoo_selector,
				getString(R.string.effect_tattoo_delete), new OnClickListener() {
					@Override
					public void onClick(View v) {
						dismissUndoBars();
						if (isPhotoMode()) {
							showPhotoActionUnavailable();
						} else {
							// Index 0 is the photo or transparent base layer, so only indexes
							// above 0 can be deleted.
							if (isTattooMode() && effectView.getActiveTattooIndex() > 0) {
								deleteLayer(false);
								if (!ContentCounter.isUsageDeleteUniqueSent(getActivity())) {
									MainActivity.sendAnalyticsEvent(getActivity(), "Usage", "Unique",
											"DeleteTattoo", 1L);
									ContentCounter.setUsageDeleteUniqueSent(getActivity(), true);
								}
								if (!deleteTracked) {
									MainActivity.sendAnalyticsEvent(getActivity(), "Usage",
											"Session", "DeleteTattoo", 1L);
									deleteTracked = true;
								}
							}
						}
					}
				});

		editButton = createLowerButton(result, R.id.effect_edit, R.drawable.effect_edit_selector,
				getString(R.string.effect_edit), new OnClickListener() {
					@Override
					public void onClick(View v) {
						dismissUndoBars();
						if (isPhotoMode()) {
							showPhotoActionUnavailable();
						} else {
							// Same rule as delete: the base layer at index 0 cannot be edited.
							if (isTattooMode() && effectView.getActiveTattooIndex() > 0) {
								editTattoo();
							}
						}
					}
				}
		);
		createLowerButton(result, R.id.effect_add, R.drawable.effect_add_picture_selector,
				getString(R.string.option_add_tattoo), new OnClickListener() {
					@Override
					public void onClick(View view) {
						addTattoo();
					}
				}
		);

		resetTextViews(moveText, eraseText);
		// The move, erase and undo labels are registered with the text fit helper together with
		// the lower button labels added in createLowerButton.
		textFitHelper.addViews(moveText, eraseText, undoText);

		eraserSizeBar = (SeekBar) result.findViewById(R.id.effect_eraser_size_bar);
		eraserSizeBar.setMax(100);
		// Built from r/3, r and 2.5r with r the default radius; for r = 90 px that is 30, 90 and
		// 225 px over a 0..100 bar.
		eraseSizeConverter = new LinearProgressFloatConverter(getDefaultEraseRadius() / 3.0f, getDefaultEraseRadius(), getDefaultEraseRadius() * 2.5f);
		// The bar starts at the progress matching the radius already set on the view, so bar and
		// brush agree before the first drag.
		eraserSizeBar.setProgress(eraseSizeConverter.valueToProgress(effectView.getEraseRadius(), eraserSizeBar.getMax()));
		eraserSizeBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				effectView.setShowEraserPreview(false);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// The eraser size preview is shown only while the bar is being dragged and is
				// hidden again in onStopTrackingTouch.
				effectView.setShowEraserPreview(true);
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				effectView.setEraseRadius(eraseSizeConverter.progressToValue(progress, seekBar.getMax()));
			}
		});

		optionsView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getLayerPanel().openDrawer();
			}
		});

		OnClickListener moveListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				setMode(Mode.MOVE);
			}
		};
		moveButton.setOnClickListener(moveListener);

		OnClickListener eraseListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Erasing applies only to tattoo layers; in photo mode a toast is shown instead.
				if (isPhotoMode()) {
					showPhotoActionUnavailable();
				} else {
					setMode(Mode.ERASE);
				}
			}
		};
		eraseButton.setOnClickListener(eraseListener);

		undoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Photo mode undoes through the view's own history; tattoo mode pops the current
				// tattoo's action stack and applies the action to the view. refreshUndo then
				// updates the label and enabled look.
				if (isPhotoMode()) {
					effectView.undo();
				} else {
					EffectView target = effectView;
					TattooPicture tattoo = target.getCurrentTattoo();
					if (tattoo != null) {
						UndoAction action = tattoo.popAction();
						if (action != null) {
							action.applyTo(target);
						}
					}
				}
				refreshUndo();
			}
		});

		zoomInButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				effectView.zoomIn(1.5f);
			}
		});
		zoomOutButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 2/3 is the reciprocal of the 1.5 zoom-in factor.
				effectView.centerPartialPhoto(2f / 3f);
			}
		});

		// Runs after every view field above is assigned, because initEffectView, setEffectMode and
		// the button updates all touch those views.
		initEffectView(null);
		setEffectMode(effectMode);
		updateModeButtons();

		updateLowerButtons(isPhotoMode());

		// A non-null saved state means the fragment is being recreated, so the list keeps its
		// restored checked item instead of being reset to the first filter.
		boolean isOrientationChange = savedInstanceState != null;

		getEffectPanel().getLayersList().setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final LayerItem layer = (LayerItem) parent.getItemAtPosition(position);
				getEffectPanel().closeDrawer();
				// A highlighted entry selects the tattoo at its position in tattoo mode; any other
				// entry switches to photo mode.
				selectLayer(!layer.highlighted, layer.position);
				if(!ContentCounter.isUsageSwitchLayerUniqueSent(getActivity())) {
					MainActivity.sendAnalyticsEvent(getActivity(), "Usage", "Unique", "SwitchLayer", 1L);
					ContentCounter.setUsageSwitchLayerUniqueSent(getActivity(), true);
				}
				if(!switchLayerTracked) {
					MainActivity.sendAnalyticsEvent(getActivity(), "Usage", "Session", "SwitchLayer", 1L);
					switchLayerTracked = true;
				}
			}
		});

		ListView filtersList = getEffectPanel().getFiltersList();
		filtersList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final EffectFilter filter = (EffectFilter) parent.getItemAtPosition(position);
				setEffectFilter(filter);
			}
		});
		if (!isOrientationChange) {
			filtersList.setItemChecked(0, true);
		}
		// Drawer sliders and lists handle their own drags instead of letting the drawer intercept
		// them.
		disallowParentIntercept(getEffectPanel().getSeekBar());

		final ListView optionsList = getLayerPanel().getOptionsList();
		disallowParentIntercept(optionsList);
		optionsList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Clicks arriving after the fragment is detached or being removed are dropped,
				// since the handler needs the activity.
				if (getActivity() == null || isRemoving()) {
					return;
				}

				((MainActivity) getActivity()).listenForReward("effect");

				final OptionElement optionClicked = (OptionElement) parent.getItemAtPosition(position);
				// Separator rows are inert and are not counted as option usage.
				if (optionClicked.optionType == OptionType.SEPARATOR) {
					return;
				}
				log("effect optionClicked=" + optionClicked.optionType.toString());

				ContentCounter.incrementLeftDrawerOptionUsage((MainActivity) getActivity(), optionClicked.optionType);

				getLayerPanel().closeDrawer();

				// Upper-row options open the right drawer and refresh undo by default; branches
				// below override openEffectPanel where the option acts at once.
				boolean openEffectPanel = optionClicked.layoutType == LayoutType.UPPER_ROW;
				boolean refreshUndo = optionClicked.layoutType == LayoutType.UPPER_ROW;
				if (optionClicked.optionType == OptionType.LAYERS) {
					getEffectPanel().showLayers();

				} else if (optionClicked.optionType == OptionType.ADD_TATTOO) {
					addTattoo();
					openEffectPanel = false;
				} else if (optionClicked.optionType == OptionType.OPACITY) {
					editOpacity();

				} else if (optionClicked.optionType == OptionType.HEIGHT) {
					editHeight();

				} else if (optionClicked.optionType == OptionType.WIDTH) {
					editWidth();

				} else if (optionClicked.optionType == OptionType.FLIP_HORIZONTAL) {
					// An undo action is pushed only when the view reports that the flip happened.
					if (effectView.flipHorizontal()) {
						effectView.getCurrentTattoo().pushClearAction();
					}
					openEffectPanel = false;
				} else if (optionClicked.optionType == OptionType.FLIP_VERTICAL) {
					if (effectView.flipVertical()) {
						effectView.getCurrentTattoo().pushResetAction();
					}
					openEffectPanel = false;
				} else if (optionClicked.optionType == OptionType.COLOR) {
					editColor();

				} else if (optionClicked.optionType == OptionType.BLUR) {
					editBlur();

				} else if (optionClicked.optionType == OptionType.CONTRAST) {
					editContrast();

				} else if (optionClicked.optionType == OptionType.BRIGHTNESS) {
					editBrightness();

				} else if (optionClicked.optionType == OptionType.RESET) {
					dismissUndoBars();
					resetLayer();
					openEffectPanel = false;

				} else if (optionClicked.optionType == OptionType.ROTATE_CCW
						|| optionClicked.optionType == OptionType.ROTATE_CW) {

					// Rotation is skipped while busy; CCW maps to ANGLE_270 and CW to ANGLE_90. On
					// success end() rebuilds the view and layer list from the rotated photo.
					if (!busy) {

						RotationAngle rotation = (optionClicked.optionType == OptionType.ROTATE_CCW) ? RotationAngle.ANGLE_270
								: RotationAngle.ANGLE_90;
						busy = true;
						callback.rotatePhoto(rotation, new ResultCallback() {
							@Override
							public void onResult(boolean result) {
								if (result) {
									end();
								} else {
									Toast.makeText(getActivity(), "Error while rotating photo",
											Toast.LENGTH_SHORT).show();
								}
								busy = false;
							}
						});
					}
					openEffectPanel = false;

				} else if (optionClicked.optionType == OptionType.FILTERS) {
					getEffectPanel().showFilters();
					openEffectPanel = true;
				} else if (optionClicked.optionType == OptionType.MENU) {
					handleBack();
				} else if (optionClicked.optionType == OptionType.RATE) {
					callback.openRate();
				} else if (optionClicked.optionType == OptionType.SHARE) {
					callback.share();
					openEffectPanel = false;
				} else {
					// Option types without their own branch take both flags from their layout
					// type.
					LayoutFlags layout = layoutFor(optionClicked);
					openEffectPanel = layout.upperRow;
					refreshUndo = layout.secondaryRow;
				}

				if (refreshUndo) {
					refreshUndo();
				}

				if (openEffectPanel) {
					// The drawer title comes from the option's position value used as a string
					// resource id.
					getEffectPanel().setTitle(getString(optionClicked.position));
					getEffectPanel().openDrawer();
				}
			}
		});

		// When nothing is pending, onImageLoaded gets null and only stores null again.
		onImageLoaded(pendingTattoo);
		return result;
	}

	/**
	 * Passed to the effect view as its minimum scale multiplier; protected so a subclass can
	 * return another value.
	 */
	protected float getLogger() {
		return 0.025f;
	}

	private float getDefaultEraseRadius() {
		return getResources().getDisplayMetrics().widthPixels / 12.0f;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The first tutorial part appears only on a fresh creation, not after recreation.
		if (savedInstanceState == null) {
			maybeShowTutorial(TutorialPart.FIRST);
		}
	}

	/**
	 * Shows a part only when tutorials are enabled in settings; SECOND is skipped once
	 * skipSecondTutorial is set.
	 */
	private void maybeShowTutorial(TutorialPart part) {
		if (SettingsFragment.isTutorialEnabled(getActivity())
				&& !(skipSecondTutorial && part == TutorialPart.SECOND)) {
			callback.showTutorial(part);
		}
	}

	/**
	 * Looks up the icon and label inside the button group, sets icon and text, registers the label
	 * for text fitting and puts the listener on the whole group.
	 */
	private LowerButton createLowerButton(View root, int stubId, int iconResId,
			String text, OnClickListener listener) {
		ViewGroup button = (ViewGroup) root.findViewById(stubId);
		View icon = button.findViewById(R.id.effectLowerButton_icon);
		TextFitTextView label = (TextFitTextView) button.findViewById(R.id.effectLowerButton_label);
		LowerButton result = new LowerButton(button, icon, label);

		icon.setBackgroundResource(iconResId);
		label.setText(text);
		resetTextView(label);
		textFitHelper.addViews(label);

		button.setOnClickListener(listener);
		return result;
	}

	/**
	 * Both flags are true only for UPPER_ROW options and both false otherwise.
	 */
	protected static LayoutFlags layoutFor(OptionElement element) {
		return new LayoutFlags(element.layoutType == LayoutType.UPPER_ROW,
				element.layoutType == LayoutType.UPPER_ROW);
	}

	/**
	 * Each call builds a new controller. Progress is the tattoo value times the bar max (0.8 with
	 * max 100 gives 80); applyProgress divides by a fixed 100, and reset applies getTattooScale().
	 */
	protected final void editOpacity() {
		setSlider(new TattooSliderController() {
			// One flag per controller, so each opening of the slider adds at most one undo entry:
			// the first touch or reset pushes the state, and the rest of the session is undone as
			// one step.
			private boolean needsCommit = true;

			@Override
			public int progressOf(SeekBar seekBar) {
				return (int) (effectView.getCurrentTattoo().getScale() * seekBar
						.getMax());
			}

			@Override
			public void applyProgress(SeekBar seekBar, int progress) {
				effectView.setTattooTransparency((progress / 100f));
			}

			@Override
			public void startTouch() {
				commitOnce();
			}

			@Override
			public void reset() {
				commitOnce();
				effectView.setTattooTransparency(getTattooScale());
			}

			private void commitOnce() {
				if (needsCommit) {
					needsCommit = false;
					TattooPicture tattoo = effectView.getCurrentTattoo();
					if (tattoo != null) {
						tattoo.pushScaleAction();
					}
					refreshUndo();
				}
			}
		});
	}

	/** {@link #editBlur()} is similar **/
	protected final void editHeight() {
		setSlider(new TattooSliderController() {
			private boolean needsCommit = true;

			@Override
			public int progressOf(SeekBar seekBar) {
				return sizeConverter.valueToProgress(
						effectView.getCurrentTattoo().getBrightness(),
						seekBar.getMax());
			}

			@Override
			public void applyProgress(SeekBar seekBar, int progress) {
				effectView.setTattooHeight(sizeConverter.progressToValue(progress,
						seekBar.getMax()));
			}

			@Override
			public void startTouch() {
				commitOnce();
			}

			@Override
			public void reset() {
				commitOnce();
				effectView.setTattooHeight(1f);
			}


			private void commitOnce() {
				if (needsCommit) {
					needsCommit = false;
					TattooPicture tattoo = effectView.getCurrentTattoo();
					if (tattoo != null) {
						tattoo.pushBrightnessAction();
					}
					refreshUndo();
				}
			}
		});
	}


	/** {@link #editBlur()} is similar **/
	protected final void editWidth() {
		// The width uses the same sizeConverter mapping and reset value of 1 as editHeight.
		setSlider(new TattooSliderController() {
			private boolean needsCommit = true;

			@Override
			public int progressOf(SeekBar seekBar) {
				return sizeConverter.valueToProgress(
						effectView.getCurrentTattoo().getContrast(),
						seekBar.getMax());
			}

			@Override
			public void applyProgress(SeekBar seekBar, int progress) {
				effectView.setTattooWidth(sizeConverter.progressToValue(progress,
						seekBar.getMax()));
			}

			@Override
			public void startTouch() {
				commitOnce();
			}

			@Override
			public void reset() {
				commitOnce();
				effectView.setTattooWidth(1f);
			}


			private void commitOnce() {
				if (needsCommit) {
					needsCommit = false;
					TattooPicture tattoo = effectView.getCurrentTattoo();
					if (tattoo != null) {
						tattoo.pushContrastAction();
					}
					refreshUndo();
				}
			}
		});
	}

	/** {@link #editBlur()} is similar **/
	protected final void editColor() {
		// Same binding as setSlider, except that the colour panel is shown instead of the opacity
		// panel.
		final EffectFragment fragment = this;
		TattooSliderController slider = new TattooSliderController() {
			private boolean needsCommit = true;

			@Override
			public int progressOf(SeekBar seekBar) {
				TattooPicture tattoo = effectView.getCurrentTattoo();
				// Flipped tattoos keep their colour in hue and others in tint, so progress is read
				// from that channel.
				int color = tattoo.isFlipped() ? tattoo.getHue() : tattoo.getTint();
				return getEffectPanel().getColorConverter().valueToProgress(color,
						seekBar.getMax());
			}

			@Override
			public void applyProgress(SeekBar seekBar, int progress) {
				TattooPicture tattoo = effectView.getCurrentTattoo();
				VerticalSeekBar bar = (VerticalSeekBar) seekBar;
				// Only user drags change the colour; progress set by syncSlider or reset never
				// recolours because the bar is not tracking. The bar must be a VerticalSeekBar for
				// the cast.
				if (bar.isTracking() && tattoo != null) {
					int color = getEffectPanel().getColorConverter().progressToValue(progress, seekBar.getMax());
					// The chosen colour goes to hue for flipped tattoos and to tint otherwise; the
					// unused channel is set to its neutral value.
					int hue = tattoo.isFlipped() ? color : Color.WHITE;
					int tint = !tattoo.isFlipped() ? color : Color.BLACK;
					effectView.setTattooPosition(hue, tint);
				}
			}

			@Override
			public void startTouch() {
				commitOnce();
			}

			@Override
			public void reset() {
				commitOnce();
				effectView.setTattooPosition(-1, Color.BLACK);
			}


			private void commitOnce() {
				if (needsCommit) {
					needsCommit = false;
					TattooPicture tattoo = effectView.getCurrentTattoo();
					if (tattoo != null) {
						tattoo.pushColorAction();
					}
					refreshUndo();
				}
			}
		};
		// The old listener is removed before the panel switches, so progress changes during the
		// switch do not reach the previous controller.
		fragment.getEffectPanel().getSeekBar().setOnSeekBarChangeListener(null);
		fragment.getEffectPanel().showColorPanel();

		bindSlider(slider);
	}


	/** {@link #editBlur()} is similar **/
	protected final void editBlur() {
		setSlider(new TattooSliderController() {
			private boolean needsCommit = true;

			@Override
			public int progressOf(SeekBar seekBar) {
				// Blur maps through blurConverter (0.01, 5, 12.5); reset applies 0.01, the lowest
				// of the three.
				return blurConverter.valueToProgress(
						effectView.getCurrentTattoo().getBlurRadius(),
						seekBar.getMax());
			}

			@Override
			public void applyProgress(SeekBar seekBar, int progress) {
				effectView.setTattooBlur(blurConverter.progressToValue(progress,
						seekBar.getMax()));
			}

			@Override
			public void startTouch() {
				commitOnce();
			}

			@Override
			public void reset() {
				commitOnce();
				effectView.setTattooBlur(0.01f);
			}

			private void commitOnce() {
				if (needsCommit) {
					needsCommit = false;
					TattooPicture tattoo = effectView.getCurrentTattoo();
					if (tattoo != null) {
						tattoo.pushBlurAction();
					}
					refreshUndo();
				}
			}
		});
	}

	protected final void editContrast() {
		setSlider(new TattooSliderController() {
			private boolean needsCommit = true;

			@Override
			public int progressOf(SeekBar seekBar) {
				// Contrast maps through contrastConverter (0, 1, 5); reset applies 1.
				return contrastConverter.valueToProgress(
						effectView.getCurrentTattoo().getOpacity(), seekBar.getMax());
			}

			@Override
			public void applyProgress(SeekBar seekBar, int progress) {
				effectView.setTattooContrast(contrastConverter.progressToValue(
						progress, seekBar.getMax()));
			}

			@Override
			public void startTouch() {
				commitOnce();
			}

			@Override
			public void reset() {
				commitOnce();
				effectView.setTattooContrast(1f);
			}


			private void commitOnce() {
				if (needsCommit) {
					needsCommit = false;
					TattooPicture tattoo = effectView.getCurrentTattoo();
					if (tattoo != null) {
						tattoo.pushOpacityAction();
					}
					refreshUndo();
				}
			}
		});
	}

	protected final void editBrightness() {
		setSlider(new TattooSliderController() {
			private boolean needsCommit = true;

			@Override
			public int progressOf(SeekBar seekBar) {
				TattooPicture tattoo = effectView.getCurrentTattoo();
				// Brightness maps through brightnessConverter (-255, 0, 255); reset applies 0, the
				// middle value.
				return brightnessConverter.valueToProgress(
						tattoo.getSaturation(),
						seekBar.getMax());
			}

			@Override
			public void applyProgress(SeekBar seekBar, int progress) {
				effectView.setTattooBrightness(brightnessConverter
						.progressToValue(progress, seekBar.getMax()));
			}

			@Override
			public void startTouch() {
				commitOnce();
			}

			@Override
			public void reset() {
				commitOnce();
				effectView.setTattooBrightness(0f);
			}


			private void commitOnce() {
				if (needsCommit) {
					needsCommit = false;
					TattooPicture tattoo = effectView.getCurrentTattoo();
					if (tattoo != null) {
						tattoo.pushSaturationAction();
					}
					refreshUndo();
				}
			}
		});
	}

	/**
	 * Order: detach the old listener, show the panel, then bind the new controller, so no stale
	 * controller receives progress from the switch.
	 */
	private void setSlider(TattooSliderController tattooSliderController) {
		getEffectPanel().getSeekBar().setOnSeekBarChangeListener(null);
		getEffectPanel().showOpacityPanel();

		bindSlider(tattooSliderController);
	}

	/**
	 * Starting a drag calls startTouch, which records undo once; progress goes to applyProgress
	 * unless syncSlider is moving the bar. Stopping a drag does nothing.
	 */
	private void bindSlider(final TattooSliderController slider) {
		final SeekBar seekBar = getEffectPanel().getSeekBar();
		seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@SuppressWarnings("unused")
			private int touchCount;

			@Override
			public void onStopTrackingTouch(SeekBar seekbar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekbar) {
				slider.startTouch();
				touchCount++;
			}

			@Override
			public void onProgressChanged(SeekBar seekbar, int progress,
					boolean fromUser) {
				if (!syncingSlider) {
					slider.applyProgress(seekbar, progress);
				}
			}
		});

		// The bar is synced after binding; the sync's own progress does not reach applyProgress.
		syncSlider(seekBar, slider);

		final EffectFragment fragment = this;
		// The reset button is rebound on every bind, so it always resets the controller now on the
		// bar; syncing after reset moves the bar to the reset value.
		getEffectPanel().getResetButton().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				slider.reset();
				fragment.syncSlider(seekBar, slider);
			}
		});
	}

	protected final void syncSlider(SeekBar seekBar, TattooSliderController slider) {
		// Skipped without a current tattoo, because every progressOf reads the current tattoo.
		if (seekBar != null && effectView != null && effectView.getCurrentTattoo() != null) {
			syncingSlider = true;
			seekBar.setProgress(slider.progressOf(seekBar));
			syncingSlider = false;
		}
	}

	/**
	 * Makes bar handle it's own touch events, not intercepted by parent
	 * 
	 * @param bar
	 */
	private void disallowParentIntercept(final View bar) {
		// On down the parent may no longer intercept; up or cancel gives interception back. The
		// view's own onTouchEvent still handles every event.
		bar.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.getParent().requestDisallowInterceptTouchEvent(true);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					v.getParent().requestDisallowInterceptTouchEvent(false);
					break;
				}
				return v.onTouchEvent(event);
			}
		});
	}

	/**
	 * An edit index of -1 makes the next loaded picture a new layer through initEffectView. The
	 * picker opens only while the activity list has at most 10 entries: size 10 gives 11 < 12,
	 * size 11 gives 12 and a toast.
	 */
	protected final void addTattoo() {
		if (!busy) {
			dismissUndoBars();
			setEditLayerIndex(-1);
			int nextTattooId = ((MainActivity) getActivity()).getTattoos().size() + 1;
			if (nextTattooId < 12) {
				callback.openTattooPicker(this);
			} else {
				Toast.makeText(getActivity(), "You can't add more tattoos",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	protected final void editTattoo() {
		if (!busy) {
			dismissUndoBars();
			// Stores the active index, so onImageLoaded replaces that layer instead of adding one.
			setEditLayerIndex(effectView.getActiveTattooIndex());
			callback.openTattooPicker(this);
		}
	}

	/**
	 * Rebuilds the shared list in place: the photo entry with the base bitmap first, then one
	 * entry per tattoo from index 1, since index 0 is the base layer.
	 */
	private void refreshLayerList() {
		List<LayerItem> layers = getEffectPanel().getLayers();
		layers.clear();
		layers.add(new LayerItem(getString(R.string.layer_photo), effectView.getBaseBitmap()));
		for (int i = 1; i < effectView.getTattoosCount(); i++) {
			Bitmap bitmap = effectView.getTattoos().get(i).getBitmap();
			layers.add(new LayerItem(getString(R.string.layer_tattoo, i), bitmap, i));
		}
		getEffectPanel().setLayers(layers);
	}

	/**
	 * Non-photo selection activates the given tattoo and forces MOVE; afterwards the lower buttons
	 * and the left drawer's visible options are refreshed for the new layer type.
	 */
	protected final void selectLayer(boolean photo, int index) {
		setEffectMode(photo ? EffectMode.PHOTO : EffectMode.TATTOO);
		if (!photo) {
			effectView.setActiveTattooIndex(index);
			setMode(Mode.MOVE);
		}
		updateLowerButtons(photo);
		getLayerPanel().filterOptions(this);
	}

	/**
	 * Photo mode shows delete, edit and erase with disabled drawables and grey labels; tattoo mode
	 * restores selectors, and updateModeButtons redraws move and erase for the current mode.
	 */
	private void updateLowerButtons(boolean photo) {
		TextView[] buttons = new TextView[] { deleteButton.label, editButton.label, eraseText };
		if (photo) {
			deleteButton.icon.setBackgroundResource(R.drawable.effect_delete_tattoo_disabled);
			editButton.icon.setBackgroundResource(R.drawable.effect_edit_disabled);
			eraseButton.setBackgroundResource(R.drawable.effect_erase_disabled);
			for (int i = 0; i < buttons.length; i++) {
				buttons[i].setTextColor(labelDisabledColor);
			}
		} else {
			deleteButton.icon.setBackgroundResource(R.drawable.effect_delete_tattoo_selector);
			editButton.icon.setBackgroundResource(R.drawable.effect_edit_selector);
			updateModeButtons();
			for (int i = 0; i < buttons.length; i++) {
				buttons[i].setTextColor(labelColor);
			}
		}

		updateUndoButton(photo);
	}

	protected final void refreshUndo() {
		updateUndoButton(isPhotoMode());
	}

	/**
	 * Photo mode asks the view whether it can undo; tattoo mode asks the current tattoo for
	 * pending actions. The label names position undo or takes the view's tattoo undo label.
	 */
	private void updateUndoButton(boolean photo) {
		boolean canUndoPosition = photo && effectView.canUndo();
		boolean canUndoTattoo = false;
		if (!photo) {
			TattooPicture tattoo = effectView.getCurrentTattoo();
			canUndoTattoo = tattoo != null ? tattoo.hasActions() : false;
		}
		if (canUndoPosition || canUndoTattoo) {
			undoButton.setBackgroundResource(R.drawable.effect_undo_selector);
			undoText.setTextColor(labelColor);
			undoText.setText(canUndoPosition ? getString(R.string.effect_undo_position) : effectView.getTattooUndoLabel());
		} else {
			undoButton.setBackgroundResource(R.drawable.effect_undo_disabled);
			undoText.setTextColor(labelDisabledColor);
			undoText.setText(R.string.effect_undo_disabled);
		}
	}

	protected final void showPhotoActionUnavailable() {
		Toast.makeText(getActivity(), R.string.effect_photo_action_unavailable,
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Assigned in onAttach from the host activity.
	 */
	EffectActionCallback callback;

	Mode savedMode;

	/**
	 * Elapsed-realtime time of the last successful save; starts at 0, so only a click in the first
	 * second after boot would be blocked.
	 */
	long lastSaveTime;

	private LinearProgressFloatConverter eraseSizeConverter;

	/**
	 * Id of the layer removed by resetLayer while its undo bar is open, or -1. nextFreeLayerIndex
	 * counts it as used, so the reset copy gets a different id from the original that undo can
	 * restore.
	 */
	private int pendingLayerId = -1;

	private void setEffectMode(EffectMode mode) {
		if (!isPhotoMode() && !isTattooMode()) {
			throw new IllegalArgumentException(
					"Only EffectMode.PHOTO or EffectMode.TATTOO are supported");
		}
		log("changeEffectMode, old=" + effectMode + ", new=" + mode);
		// Leaving tattoo mode for another mode forces MOVE first.
		if (isTattooMode() && effectMode != mode) {
			setMode(Mode.MOVE);
		}
		effectMode = mode;
		boolean photo = isPhotoMode();
		// Exactly one target receives touches: the base photo in photo mode, the tattoos
		// otherwise.
		effectView.setBaseTouchEnabled(photo);
		effectView.setTouchEnabled(!photo);
		getLayerPanel().filterOptions(this);
	}

	/**
	 * Decides if an option should be visible or has to be hid
	 */
	@Override
	public final boolean accept(OptionElement option) {
		// Rotation is hidden in photo mode when any layer beyond index 0 exists. Contrast and
		// brightness are shown only in tattoo mode for a flipped current tattoo. Everything else
		// follows OptionsDrawerController.isSupported.
		SupportedLayers current = isPhotoMode() ? SupportedLayers.PHOTO
				: SupportedLayers.TATTOO;

		// Don't show ROTATE if multiple layers exist
		if (option.optionType == OptionType.ROTATE_CCW
				|| option.optionType == OptionType.ROTATE_CW) {
			boolean multipleLayers = current == SupportedLayers.PHOTO
					&& effectView.getTattoosCount() > 1;
			if (multipleLayers) {
				return false;
			}
		}

		if (option.optionType == OptionType.CONTRAST
				|| option.optionType == OptionType.BRIGHTNESS) {
			TattooPicture tattoo = effectView.getCurrentTattoo();
			boolean allow = current == SupportedLayers.TATTOO && tattoo != null
					&& tattoo.isFlipped();
			return allow;
		}
		return OptionsDrawerController.isSupported(option, current);
	}

	protected final boolean isPhotoMode() {
		return effectMode == EffectMode.PHOTO;
	}

	protected final boolean isTattooMode() {
		return effectMode == EffectMode.TATTOO;
	}

	protected final void setMode(Mode mode) {
		if (mode != Mode.MOVE && mode != Mode.ERASE) {
			throw new IllegalArgumentException(
					"Only Mode.MOVE or Mode.ERASE are supported");
		}
		log("changeMode, old=" + currentMode + ", new=" + mode);
		currentMode = mode;
		// The view receives the mode before the buttons are redrawn, so the highlight matches the
		// active behaviour.
		effectView.setMode(currentMode);
		updateModeButtons();
	}

	private void updateModeButtons() {
		// Null checks allow calls before onCreateView has looked up the views. Both buttons go
		// back to their selectors before the active one is highlighted.
		if (moveButton != null && eraseButton != null) {
			moveButton.setBackgroundResource(R.drawable.effect_move_selector);
			eraseButton.setBackgroundResource(R.drawable.effect_erase_selector);

			if (currentMode == Mode.MOVE) {
				moveButton.setBackgroundResource(R.drawable.effect_move_on);
			} else if (currentMode == Mode.ERASE) {
				eraseButton.setBackgroundResource(R.drawable.effect_erase_on);
			}
		}
		if (eraserSizeBar != null) {
			// INVISIBLE instead of GONE keeps the bar's space in the layout when it is hidden.
			eraserSizeBar.setVisibility(currentMode == Mode.ERASE ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * Replaces the active layer with a new TattooPicture built only from the old name, bitmap,
	 * restore key, flip state and bitmap ownership, so other settings are not carried over. Undo
	 * removes the copy and reinserts the original at the same index.
	 */
	protected final void resetLayer() {
		final int index = effectView.getActiveTattooIndex();
		final TattooPicture removed = effectView.removeTattoo(index);
		if (removed != null) {
			pendingLayerId = removed.getPictureId();
			TattooPicture reset = new TattooPicture(getActivity(), nextFreeLayerIndex(), removed.getName(), removed.getBitmap(), removed.getRestoreKey(), removed.isFlipped(), removed.isOwnsBitmap());
			effectView.insertTattoo(reset, index, false);
			updateMode(false);
			resetUndoBar = new UndoBar(getActivity()).message(R.string.effect_layer_reseted).style(UndoBarController.UNDO_STYLE)
					.listener(new UndoListener() {
						private boolean dismissed;

						@Override
						public void onHide() {
							dismiss();
						}

						@Override
						public void onUndo() {
							// Once the bar has been hidden or cleared, dismissed blocks a late
							// undo, and dismiss frees the reserved id.
							if (!dismissed) {
								effectView.removeTattoo(index);
								effectView.insertTattoo(removed, index, true);
								updateMode(false);
								dismiss();
							}
						}

						@Override
						public void onClear() {
							dismiss();
						}

						private void dismiss() {
							dismissed = true;
							pendingLayerId = -1;
							resetUndoBar = null;
						}
					});
			resetUndoBar.show();
		}
	}

	/**
	 * Works only when more than the base layer exists. After removal the layer list is rebuilt and
	 * photo mode is selected if only the base remains, otherwise the new active tattoo.
	 */
	protected final void deleteLayer(final boolean pushAdd) {

		final int index = effectView.getActiveTattooIndex();
		TattooPicture tattoo = null;
		if (effectView.getTattoosCount() > 1) {
			tattoo = effectView.removeCurrentTattoo();
			if (tattoo != null) {
				refreshLayerList();
				selectLayer(effectView.getTattoosCount() <= 1, effectView.getActiveTattooIndex());
			}
		}
		if (tattoo != null) {
			final TattooPicture removed = tattoo;
			deleteUndoBar = new UndoBar(getActivity()).message(R.string.effect_layer_deleted).style(UndoBarController.UNDO_STYLE)
					.listener(new UndoListener() {
						private boolean dismissed;

						@Override
						public void onHide() {
							dismiss();
							deleteUndoBar = null;
						}

						@Override
						public void onUndo() {
							if (!dismissed) {
								// With pushAdd the restored layer gets an add action again, so the
								// add it came from can still be undone.
								if (pushAdd) {
									removed.pushAddAction();
								}
								effectView.insertTattoo(removed, index, true);
								updateMode(false);
								deleteUndoBar = null;
							}
						}

						@Override
						public void onClear() {
							dismiss();
							deleteUndoBar = null;
						}

						// Hiding or clearing releases the removed layer, after which it cannot be
						// restored.
						private void dismiss() {
							dismissed = true;
							removed.release();
						}
					});
			deleteUndoBar.show();
		}
	}

	protected final void updateMode(boolean isPhotoMode) {
		if (!isPhotoMode) {
			setEffectMode(EffectMode.TATTOO);
		}
		// isPhotoMode() here is the method, not the parameter: with false the mode was just set to
		// TATTOO, so the active tattoo is selected; with true the current mode is kept.
		selectLayer(isPhotoMode(), effectView.getActiveTattooIndex());
		refreshLayerList();
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		restoreActiveTattoo();
	}

	private void restoreActiveTattoo() {
		if (effectView != null) {
			// The view returns -1 when no active index was restored; 0 selects photo mode.
			int active = effectView.getAndClearRestoredActiveTattooIndex();
			if (active != -1) {
				selectLayer(active == 0, active);
			}
		}
	}

	protected float getTattooScale() {
		return 0.8f;
	}

	private TattooPicture createTattoo(int index, AbstractPicture picture) {
		TattooPicture tattoo = new TattooPicture(getActivity(), index, picture);
		tattoo.setScale(getTattooScale());
		return tattoo;
	}

	/**
	 * Lowest id in 1..12 used by no activity tattoo and not reserved by pendingLayerId: with ids
	 * {1, 2, 4} and pending 3, the result is 5. When all twelve are taken, 13 is returned.
	 */
	private int nextFreeLayerIndex() {
		List<TattooPicture> tattoos = ((MainActivity) getActivity()).getTattoos();

		Set<Integer> usedIds = new HashSet<Integer>();
		for (TattooPicture tattoo : tattoos) {
			usedIds.add(tattoo.getPictureId());
		}
		usedIds.add(pendingLayerId);

		for (int i = 1; i <= 12; i++) {
			if (!usedIds.contains(i)) {
				return i;
			}
		}

		// Shouldn't happen
		return 13;
	}

	/**
	 * Synchronized with onImageLoaded, which calls it. The base bitmap is reset and the stored
	 * filter reapplied only when the view holds a different bitmap. An empty activity list gets a
	 * transparent picture with id 0, so index 0 always exists.
	 */
	private synchronized void initEffectView(AbstractPicture activeTattoo) {

		logError(new Throwable(getClass().getSimpleName() + " initEffectView"));

		if (effectView.getBaseBitmap() != getBaseBitmap()) {
			log("initEffectView effectView.getBaseBitmap=" + effectView.getBaseBitmap() + ", getBaseBitmap=" + getBaseBitmap());
			effectView.setBaseBitmap(getBaseBitmap(), false, true);
			setEffectFilter(getEffectFilter());
		}

		boolean noTattoos = true;

		MainActivity activity = (MainActivity) getActivity();
		LinkedList<TattooPicture> tattoo = activity.getTattoos();
		effectView.setTattoos(tattoo);
		noTattoos = tattoo.isEmpty();

		// Ensure Picture will have 0 index
		if (noTattoos || activeTattoo != null) {
			if (activeTattoo != null) {
				TattooPicture picture = createTattoo(nextFreeLayerIndex(), activeTattoo);
				effectView.addTattoo(picture, true);
			} else {
				TattooPicture picture = createTattoo(0, ((MainActivity) getActivity()).getTattooRepository().getTransparentPicture());
				effectView.addTattoo(picture, true);
			}
		}

		// Adding a picture switches to tattoo mode; a plain refresh keeps the current mode.
		updateMode(activeTattoo == null);

		restoreActiveTattoo();

		AbstractPicture tattooPicture = activity.getCurrentTattoo();

		boolean imageLoaded = getBaseBitmap() != null && effectView.getBaseBitmap() == getBaseBitmap();
		boolean hasTattoos = effectView.getTattoosCount() > 0;
		// The activity's pending tattoo is applied only once the base image is in the view and at
		// least one layer exists. It is cleared afterwards, so it is applied once.
		final boolean applyTattoo =
				tattooPicture != null && imageLoaded && hasTattoos;
		if (applyTattoo) {
			skipSecondTutorial = true;
			activity.applyTattoo(tattooPicture);
			activity.setCurrentTattoo(null);
		}
	}

	protected final void dismissUndoBars() {
		tryDismiss(resetUndoBar);
		tryDismiss(deleteUndoBar);
	}

	/**
	 * A null bar throws NullPointerException, which is caught and reported as false; the caller
	 * ignores the result.
	 */
	private static boolean tryDismiss(UndoBar undoBar) {
		try {
			undoBar.clear();
			return true;
		} catch (NullPointerException e) {
			return false;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Failing the cast is rethrown with a message naming the required interface.
			callback = (EffectActionCallback) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnEffectActionSelectedCallback");
		}
	}

	@Override
	public final void onLoadStarted() {
		// Stays set until onImageLoaded or onLoadFailed clears it.
		busy = true;
	}

	@Override
	public final synchronized void onImageLoaded(AbstractPicture picture) {

		// When the fragment is detached, has no view or gets a null picture, the picture is parked
		// in pendingTattoo for onCreateView to replay.
		if (getActivity() == null || effectView == null || picture == null) {
			pendingTattoo = picture;
			return;
		}
		// The edit path replaces the layer at that index, keeping its picture id and copying its
		// settings. A colour is carried over only when it differs from the neutral value (white
		// hue when flipped, black tint otherwise) and goes into the new tattoo's channel for its
		// own flip state.
		if (getEditLayerIndex() > 0) {
			int index = getEditLayerIndex();
			TattooPicture old = effectView.removeTattoo(index);
			if (old != null) {
				old.release();
				TattooPicture tattoo = new TattooPicture(getActivity(), old.getPictureId(), picture);

				Integer colorValue = null;
				if (old.isFlipped() && old.getHue() != Color.WHITE) {
					colorValue = old.getHue();
				} else if (!old.isFlipped() && old.getTint() != Color.BLACK) {
					colorValue = old.getTint();
				}
				tattoo.setBlurRadius(old.getBlurRadius());
				tattoo.setSaturation(old.getSaturation());
				if (colorValue != null) {
					tattoo.setColor(tattoo.isFlipped() ? colorValue : Color.WHITE, !tattoo.isFlipped() ? colorValue : Color.BLACK);
				}
				tattoo.setOpacity(old.getOpacity());
				tattoo.setBrightness(old.getBrightness());
				tattoo.setMatrix(old.getMatrix());
				tattoo.setScale(old.getScale());
				tattoo.setContrast(old.getContrast());
				effectView.insertTattoo(tattoo, index, true);
				updateMode(false);
			}
		} else {
			initEffectView(picture);
		}

		if (optionsView != null) {
			// The options button blinks once: alpha goes 1→0 over 750 ms, then reverses back to 1
			// by 1500 ms.
			Animation anim = new AlphaAnimation(1, 0);
			anim.setDuration(750);
			anim.setInterpolator(new LinearInterpolator());
			anim.setRepeatCount(1);
			anim.setRepeatMode(Animation.REVERSE);
			optionsView.startAnimation(anim);
		}
		busy = false;
		// Two entries means the base layer plus the first real tattoo, which triggers the second
		// tutorial part.
		if (effectView.getTattoosCount() == 2) {
			maybeShowTutorial(TutorialPart.SECOND);
		}
		pendingTattoo = null;
	}

	@Override
	public final void onLoadFailed() {
		Toast.makeText(getActivity(), "Error while loading tattoo", Toast.LENGTH_SHORT).show();
		busy = false;
	}

	@Override
	public final void end() {
		// Rebuilds the view and layer list from the activity state, e.g. after a rotation; skipped
		// when no view exists.
		if (effectView != null) {
			initEffectView(null);
			refreshLayerList();
		}
	}

	@Override
	public final void cleanOnExit() {
		dismissUndoBars();
		logError(new Throwable(new StringBuilder().append("cleanOnExit cleanAppData=").append(true).toString()));
		if (effectView != null) {
			// The base bitmap and image are detached from the view before the host is told the
			// editor exited.
			effectView.setBaseBitmap(null, false, false);
			effectView.setImageBitmap(null);
		}

		callback.onExited();
	}

	public final void handleBack() {
		if (!busy) {
			// Ignored while busy. With only the base layer there is nothing to lose, so the editor
			// exits at once; otherwise the host asks for confirmation.
			if (effectView.getTattoosCount() <= 1) {
				cleanOnExit();
			} else {
				callback.confirmExit();
			}
		}
	}

	private EffectFilter getEffectFilter() {
		// Kept in the fragment arguments so the filter survives recreation; with nothing stored,
		// NONE is used. The fragment must have been given an arguments bundle.
		EffectFilter result = (EffectFilter) getArguments().getSerializable(
				"effectFilterSave");
		return result != null ? result : EffectFilter.NONE;
	}

	protected final void setEffectFilter(EffectFilter effectFilter) {
		getArguments().putSerializable("effectFilterSave", effectFilter);
		if (effectView != null) {
			effectView.setEffectFilter(effectFilter);
		}
	}

	
	private void setEditLayerIndex(int index) {
		// Also stored in the arguments; -1 (the default when missing) means the next loaded
		// picture is a new layer, and values above 0 mean replace that index.
		getArguments().putInt("editLayerIndex", index);
	}

	private int getEditLayerIndex() {
		return getArguments().getInt("editLayerIndex", -1);
	}

	private Bitmap getBaseBitmap() {
		final MainActivity activity = (MainActivity) getActivity();
		BitmapInfo info = MainActivity.getBaseBitmapInfo();
		// Read from MainActivity's static base bitmap info; null when no info is set.
		return info != null ? info.getBitmap() : null;
	}

	/**
	 * The three values appear to be lowest, middle and highest (0.25, 1, 3); reset sets width and
	 * height to 1, the middle one.
	 */
	private LinearProgressFloatConverter sizeConverter = new LinearProgressFloatConverter(
			0.25f, 1f, 3f);

	private LinearProgressFloatConverter contrastConverter = new LinearProgressFloatConverter(
			0f, 1.0f, 5f);

	private LinearProgressFloatConverter brightnessConverter = new LinearProgressFloatConverter(
			-255f, 0f, 255f);

	private LinearProgressFloatConverter blurConverter = new LinearProgressFloatConverter(
			0.01f, 5f, 12.5f);

	/**
	 * Interface between slides and corresponding tattoos behaviour
	 */
	public static interface TattooSliderController {
		public int progressOf(SeekBar seekBar);

		public void applyProgress(SeekBar seekBar, int progress);

		public void startTouch();

		public void reset();
	}
}

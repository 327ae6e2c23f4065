// Stand-in for material-dialogs, which is not served here as a jar; the class comment says what it does.
package com.afollestad.materialdialogs;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for material-dialogs' MaterialDialog: a Dialog built in code from its Builder, with a
 * title, content text, a progress bar, a list (plain, single or multiple choice, or a given adapter),
 * a custom view and positive/negative buttons. Pressing a button or a plain list item calls back and
 * then dismisses the dialog unless autoDismiss(false).
 */
public class MaterialDialog extends Dialog {

	public abstract static class ButtonCallback {
		public void onPositive(MaterialDialog dialog) {
		}

		public void onNegative(MaterialDialog dialog) {
		}

		/**
		 * No neutral button is ever built in this stub, so onNeutral is never called, unlike
		 * material-dialogs, which calls it when a neutral button is pressed.
		 */
		public void onNeutral(MaterialDialog dialog) {
		}
	}

	public interface ListCallback {
		void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text);
	}

	public interface ListCallbackSingleChoice {
		/** Returning true marks the tapped item as selected. */
		boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text);
	}

	public interface ListCallbackMultiChoice {
		/** Returning false undoes the tap that led to the call. */
		boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text);
	}

	public static class Builder {
		private final Context context;
		private CharSequence title;
		private CharSequence content;
		private GravityEnum contentGravity;
		private CharSequence[] items;
		private ListAdapter adapter;
		private ListCallback listCallback;
		private ListCallbackSingleChoice singleChoiceCallback;
		private int selectedIndex = -1;
		private ListCallbackMultiChoice multiChoiceCallback;
		private Integer[] selectedIndices;
		private boolean alwaysCallMultiChoiceCallback;
		private CharSequence positiveText;
		private CharSequence negativeText;
		private ButtonCallback callback;
		private boolean forceStacking;
		private GravityEnum btnStackedGravity = GravityEnum.END;
		private boolean autoDismiss = true;
		private int customViewLayout;
		private boolean wrapInScrollView;
		private boolean showProgress;
		private boolean indeterminateProgress;
		private int progressMax;
		private boolean cancelable = true;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder title(int titleRes) {
			return title(context.getText(titleRes));
		}

		public Builder title(CharSequence title) {
			this.title = title;
			return this;
		}

		public Builder content(int contentRes) {
			return content(context.getText(contentRes));
		}

		public Builder content(CharSequence content) {
			this.content = content;
			return this;
		}

		public Builder contentGravity(GravityEnum gravity) {
			this.contentGravity = gravity;
			return this;
		}

		public Builder items(int arrayRes) {
			return items(context.getResources().getTextArray(arrayRes));
		}

		public Builder items(CharSequence[] items) {
			this.items = items;
			return this;
		}

		public Builder itemsCallback(ListCallback callback) {
			this.listCallback = callback;
			return this;
		}

		public Builder itemsCallbackSingleChoice(int selectedIndex, ListCallbackSingleChoice callback) {
			this.selectedIndex = selectedIndex;
			this.singleChoiceCallback = callback;
			return this;
		}

		public Builder itemsCallbackMultiChoice(Integer[] selectedIndices, ListCallbackMultiChoice callback) {
			this.selectedIndices = selectedIndices;
			this.multiChoiceCallback = callback;
			return this;
		}

		/** Calls the multi-choice callback on every tap, not only when the positive button is pressed. */
		public Builder alwaysCallMultiChoiceCallback() {
			this.alwaysCallMultiChoiceCallback = true;
			return this;
		}

		/** Every tap on a list item calls back here, so this leaves the dialog as it is. */
		public Builder alwaysCallSingleChoiceCallback() {
			// In material-dialogs, without this call a dialog with a positive button reports the
			// single choice only when that button is pressed; this stub reports each tap either
			// way, so the call changes nothing here.
			return this;
		}

		public Builder adapter(ListAdapter adapter, ListCallback callback) {
			this.adapter = adapter;
			this.listCallback = callback;
			return this;
		}

		public Builder positiveText(int textRes) {
			this.positiveText = context.getText(textRes);
			return this;
		}

		public Builder negativeText(int textRes) {
			this.negativeText = context.getText(textRes);
			return this;
		}

		public Builder callback(ButtonCallback callback) {
			this.callback = callback;
			return this;
		}

		public Builder forceStacking(boolean stacked) {
			this.forceStacking = stacked;
			return this;
		}

		public Builder btnStackedGravity(GravityEnum gravity) {
			this.btnStackedGravity = gravity;
			return this;
		}

		public Builder autoDismiss(boolean dismiss) {
			this.autoDismiss = dismiss;
			return this;
		}

		public Builder customView(int layoutRes, boolean wrapInScrollView) {
			this.customViewLayout = layoutRes;
			this.wrapInScrollView = wrapInScrollView;
			return this;
		}

		public Builder progress(boolean indeterminate, int max) {
			this.showProgress = true;
			this.indeterminateProgress = indeterminate;
			this.progressMax = max;
			return this;
		}

		public Builder cancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}

		public MaterialDialog build() {
			return new MaterialDialog(this);
		}

		public MaterialDialog show() {
			MaterialDialog dialog = build();
			dialog.show();
			return dialog;
		}
	}

	private final Builder builder;
	private TextView contentView;
	private ProgressBar progressBar;
	private ListView listView;
	private View customView;
	private Button positiveButton;
	private Button negativeButton;

	protected MaterialDialog(Builder builder) {
		super(builder.context);
		this.builder = builder;
		Context context = builder.context;
		int pad = dp(context, 24);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(builder.cancelable);

		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(pad, pad, pad, dp(context, 8));

		if (builder.title != null) {
			TextView titleView = new TextView(context);
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			titleView.setText(builder.title);
			root.addView(titleView, wrapHeight());
		}
		if (builder.content != null) {
			contentView = new TextView(context);
			contentView.setText(builder.content);
			if (builder.contentGravity != null) {
				contentView.setGravity(builder.contentGravity.gravity);
			}
			root.addView(contentView, wrapHeight());
		}
		if (builder.showProgress) {
			if (builder.indeterminateProgress) {
				progressBar = new ProgressBar(context);
			} else {
				progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
				progressBar.setMax(builder.progressMax);
			}
			root.addView(progressBar, wrapHeight());
		}
		if (builder.items != null || builder.adapter != null) {
			root.addView(createList(context), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		}
		if (builder.customViewLayout != 0) {
			if (builder.wrapInScrollView) {
				ScrollView scroll = new ScrollView(context);
				customView = LayoutInflater.from(context).inflate(builder.customViewLayout, scroll, false);
				scroll.addView(customView);
				root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
			} else {
				customView = LayoutInflater.from(context).inflate(builder.customViewLayout, root, false);
				root.addView(customView);
			}
		}
		if (builder.positiveText != null || builder.negativeText != null) {
			LinearLayout buttons = new LinearLayout(context);
			buttons.setOrientation(builder.forceStacking ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
			buttons.setGravity(Gravity.END);
			if (builder.negativeText != null) {
				negativeButton = createButton(context, buttons, builder.negativeText, DialogAction.NEGATIVE);
			}
			if (builder.positiveText != null) {
				positiveButton = createButton(context, buttons, builder.positiveText, DialogAction.POSITIVE);
			}
			root.addView(buttons, wrapHeight());
		}
		setContentView(root);
	}

	private ListView createList(Context context) {
		listView = new ListView(context);
		final CharSequence[] items = builder.items;
		if (builder.adapter != null) {
			listView.setAdapter(builder.adapter);
		} else {
			int rowLayout = android.R.layout.simple_list_item_1;
			if (builder.singleChoiceCallback != null) {
				rowLayout = android.R.layout.simple_list_item_single_choice;
				listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			} else if (builder.multiChoiceCallback != null) {
				rowLayout = android.R.layout.simple_list_item_multiple_choice;
				listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			}
			listView.setAdapter(new ArrayAdapter<CharSequence>(context, rowLayout, items));
			if (builder.singleChoiceCallback != null && builder.selectedIndex >= 0 && builder.selectedIndex < items.length) {
				listView.setItemChecked(builder.selectedIndex, true);
			}
			if (builder.multiChoiceCallback != null && builder.selectedIndices != null) {
				for (Integer index : builder.selectedIndices) {
					if (index != null && index >= 0 && index < items.length) {
						listView.setItemChecked(index, true);
					}
				}
			}
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The ListView has already (un)checked the item in choice modes.
				if (builder.singleChoiceCallback != null) {
					if (builder.singleChoiceCallback.onSelection(MaterialDialog.this, view, position, items[position])) {
						builder.selectedIndex = position;
					} else if (builder.selectedIndex >= 0) {
						listView.setItemChecked(builder.selectedIndex, true);
					} else {
						listView.clearChoices();
						listView.requestLayout();
					}
					if (builder.autoDismiss && positiveButton == null) {
						dismiss();
					}
				} else if (builder.multiChoiceCallback != null) {
					if (builder.alwaysCallMultiChoiceCallback && !sendMultiChoiceCallback()) {
						listView.setItemChecked(position, !listView.isItemChecked(position));
					}
				} else if (builder.listCallback != null) {
					Object item = parent.getItemAtPosition(position);
					builder.listCallback.onSelection(MaterialDialog.this, view, position, item instanceof CharSequence ? (CharSequence) item : null);
					if (builder.autoDismiss) {
						dismiss();
					}
				}
			}
		});
		return listView;
	}

	private boolean sendMultiChoiceCallback() {
		List<Integer> which = new ArrayList<Integer>();
		List<CharSequence> text = new ArrayList<CharSequence>();
		for (int i = 0; i < builder.items.length; i++) {
			if (listView.isItemChecked(i)) {
				which.add(i);
				text.add(builder.items[i]);
			}
		}
		return builder.multiChoiceCallback.onSelection(this, which.toArray(new Integer[0]), text.toArray(new CharSequence[0]));
	}

	private Button createButton(Context context, LinearLayout bar, CharSequence text, final DialogAction action) {
		Button button = new Button(context);
		button.setText(text);
		LinearLayout.LayoutParams params = wrapHeight();
		if (builder.forceStacking) {
			params.width = ViewGroup.LayoutParams.MATCH_PARENT;
			button.setGravity(builder.btnStackedGravity.gravity | Gravity.CENTER_VERTICAL);
		} else {
			params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		}
		bar.addView(button, params);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (action == DialogAction.POSITIVE && builder.multiChoiceCallback != null) {
					sendMultiChoiceCallback();
				}
				if (builder.callback != null) {
					if (action == DialogAction.POSITIVE) {
						builder.callback.onPositive(MaterialDialog.this);
					} else {
						builder.callback.onNegative(MaterialDialog.this);
					}
				}
				if (builder.autoDismiss) {
					dismiss();
				}
			}
		});
		return button;
	}

	private static LinearLayout.LayoutParams wrapHeight() {
		return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	private static int dp(Context context, int value) {
		return (int) (value * context.getResources().getDisplayMetrics().density);
	}

	public Button getActionButton(DialogAction action) {
		return action == DialogAction.POSITIVE ? positiveButton : negativeButton;
	}

	public View getCustomView() {
		return customView;
	}

	public void setProgress(int progress) {
		progressBar.setProgress(progress);
	}

	public void setContent(CharSequence content) {
		contentView.setText(content);
	}
}

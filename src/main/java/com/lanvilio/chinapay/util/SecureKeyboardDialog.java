/*
 * Shows a full-width dialog in the lower 60 percent of the screen with an on-screen keyboard for
 * typing a value into a target button. onCreate seeds an EditText from that button and loads a
 * number pad whose digit labels are shuffled each time it is inflated. Tab buttons swap in a
 * letter pad or a symbol pad, and key clicks pass through onClick to handleKeyInput, which appends
 * up to maxLength characters, deletes or clears. The enter key writes the text back to the target
 * button, masking it when ChinaPayGlobals.passwordMode is set, and closes the dialog. The three
 * pad views are static fields shared across instances, and which one is non-null decides how
 * onClick routes a key press; onTouch shows an enlarged preview popup above a pressed key.
 */
package com.lanvilio.chinapay.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.util.Random;

/**
 * 软键盘主界面
 * 
 * 1)当外界调用此软键盘的时候,保存外界当前界面的目标按钮
 */
public final class SecureKeyboardDialog extends Dialog implements View.OnClickListener, View.OnTouchListener {
	/**
	 * Hint text for the input field, applied once in onCreate.
	 */
	private final String hint;
	/**
	 * Flipped only by the page key in onClick; updateSymbolLabels reads it to pick the label set
	 * and the 1/2 or 2/2 page text.
	 */
	private boolean symbolPageSecond;
	/**
	 * Tab buttons that swap the pad shown in keyboardContainer; enterButton commits the text and
	 * closes the dialog.
	 */
	private Button numButton;
	private Button letterButton;
	private Button symbolButton;
	private Button enterButton;
	/**
	 * Working copy of the value being typed; seeded from targetButton in onCreate and written back
	 * to it on enter.
	 */
	private EditText passwordInput;
	/**
	 * Looked up in onCreate and hidden there when the input starts empty; its clicks go through
	 * the same onClick routing as keys.
	 */
	Button clearButton;
	/**
	 * Holds one pad view at a time; each tab switch removes all children before adding the new
	 * pad.
	 */
	private LinearLayout keyboardContainer;
	private Context context;
	/**
	 * Layout passed to setContentView in onCreate; it must contain every view id looked up there,
	 * as the results are used without null checks.
	 */
	private int layoutResId;
	/**
	 * Pad views are static, so all instances of this dialog share them. onCreate nulls all three
	 * and each tab branch of onClick nulls the other two, so after any switch only the visible pad
	 * is non-null; the fall-through branches of onClick rely on that to decide how a key press is
	 * handled.
	 */
	private static View numberPad;
	private static View letterPad;
	private static View symbolPad;
	/**
	 * Anchor view passed to showAtLocation for the key preview popup.
	 */
	private View keyboardView;
	/**
	 * Focus targets after enter: an EditText also toggles the system soft input, a Button only
	 * takes focus. The constructor sets both to null.
	 */
	private EditText nextInput;
	/**
	 * Current key preview; replaced on each ACTION_DOWN and dismissed on ACTION_UP or
	 * ACTION_CANCEL.
	 */
	private PopupWindow previewPopup;
	/**
	 * Sets the minimum preview size and the preview text size; onCreate assigns enterButton, so
	 * onTouch depends on onCreate having run first.
	 */
	private Button referenceButton;
	/**
	 * Minimum preview size, recomputed on every touch as 1.2 times referenceButton's size.
	 */
	private int minKeyWidth, minKeyHeight;
	/**
	 * Button in the caller's view whose text seeds the input in onCreate and is replaced on enter.
	 */
	private Button targetButton;
	/**
	 * Enabled state given to the letter and symbol tabs in onCreate; the constructor sets it
	 * false.
	 */
	private boolean keysEnabled;
	/**
	 * Upper bound on input length checked in handleKeyInput; with 0 or less, no single-character
	 * key is ever appended.
	 */
	private int maxLength;
	private Button nextButton;
	/**
	 * Case key on the letter pad; its background drawable shows the current case.
	 */
	private Button letterSizeButton;

	/**
	 * Only stores arguments; views are built later in onCreate. targetInputId is resolved against
	 * currentView right away, so that view must already contain the button, and the cast requires
	 * it to be a Button.
	 */
	public SecureKeyboardDialog(
		final Context context, 
		final int theme,
		final int layoutResourceId,
		final int maxLength,
		final View currentView,
		final int targetInputId, 
		final String hintText) {
		super(context, theme);
		
		this.context = context;
		layoutResId = layoutResourceId;
		keysEnabled = false;
		this.maxLength = maxLength;
		targetButton = (Button) currentView.findViewById(targetInputId);
		nextInput = null;
		nextButton = null;
		hint = hintText;
	}

	/**
	 * 切换是否转换大写
	 */
	private void updateLetterLabels() {
		// Relabels the 26 letter keys for the current ChinaPayGlobals.upperCase value and swaps
		// the case key's drawable, a2 for upper and a1 for lower. Needs the letter pad to be
		// bound, since letterButtons and letterSizeButton are filled only there; the loop stops at
		// 26, so the backspace entry keeps its label.
		String[] letters;
		if (ChinaPayGlobals.upperCase) {
			letters = upperLetters;
		} else {
			letters = lowerLetters;
		}
		for (int i = 0; i < letters.length; i++) {
			letterButtons[i].setText(letters[i]);
		}
		if (ChinaPayGlobals.upperCase) {
			letterSizeButton.setBackgroundResource(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "drawable", "cpay_keyboard_letter_a2"));
		} else {
			letterSizeButton.setBackgroundResource(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "drawable", "cpay_keyboard_letter_a1"));
		} 
	}

	/**
	 * Ten digit keys at 0 to 9 and backspace at 10, filled by bindNumberPad.
	 */
	private Button[] numberButtons = new Button[11];
	/**
	 * Letters A to Z at 0 to 25 and backspace at 26, filled when the letter pad is inflated in
	 * onClick.
	 */
	private Button[] letterButtons = new Button[28];
	/**
	 * Page key on the symbol pad, labelled 1/2 or 2/2.
	 */
	private Button symbolChangeButton;
	/**
	 * Index i labels letterButtons[i], so both letter arrays must stay 26 long and in the same
	 * order as the btn_keyA to btn_keyZ lookups.
	 */
	private String[] upperLetters = {"A", "B", "C",
			"D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
			"N", "O", "P", "Q", "R", "S", "T", 
			"U", "V", "W", "X", "Y", "Z"};
	private String[] lowerLetters = {"a", "b", "c",
			"d", "e", "f", "g", "h", "i", "j", "k", "l", "m",
			"n", "o", "p", "q", "r", "s", "t", 
			"u", "v", "w", "x", "y", "z"};
	
	/**
	 * 初始化数字键盘数字键的位置
	 */
	private void bindNumberPad(final View padView) {
		// Labels the ten digit keys with a shuffled copy of 0 to 9 and wires click and touch
		// listeners to this dialog. The shuffle only exchanges entries, so each digit appears
		// exactly once whatever the random picks; a round whose two picks match leaves the array
		// unchanged.
		final String[] digits = new String[] {
			"0", "1", "2", "3", "4", "5", 
			"6", "7", "8", "9"};
		
		// Runs ten rounds, since i++ < 10 tests i from 0 to 9 before incrementing. Each round
		// swaps two random positions; picks 3 and 7, for example, exchange the labels destined for
		// btn_key3 and btn_key7. A new Random is made per round.
		int i = 0;
		while (i++ < 10) {
			final Random random = new Random();
			final int index1 = random.nextInt(10);
			final int index2 = random.nextInt(10);
			final String digit1 = digits[index1];
			digits[index1] = digits[index2];
			digits[index2] = digit1;
		}
		// Key n gets digits[n], so a key's layout position no longer tells which digit it enters;
		// onClick reads the label, not the id.
		Button key;
		key = (Button) padView.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "btn_key0")); 
		numberButtons[0] = key;
		key.setOnClickListener(this);
		key.setOnTouchListener(this);
		key.setText(digits[0]);
		key.setTextSize(ChinaPayGlobals.keyTextSize);
		key = (Button) padView.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "btn_key1")); 
		numberButtons[1] = key;
		key.setOnClickListener(this);
		key.setOnTouchListener(this);
		key.setText(digits[1]);
		key.setTextSize(ChinaPayGlobals.keyTextSize);
		key = (Button) padView.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "btn_key2")); 
		numberButtons[2] = key;
		key.setOnClickListener(this);
		key.setOnTouchListener(this);
		key.setText(digits[2]);
		key.setTextSize(ChinaPayGlobals.keyTextSize);
		key = (Button) padView.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "btn_key3")); 
		numberButtons[3] = key;
		key.setOnClickListener(this);
		key.setOnTouchListener(this);
		key.setText(digits[3]);
		key.setTextSize(ChinaPayGlobals.keyTextSize);
		key = (Button) padView.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "btn_key4")); 
		numberButtons[4] = key;
		key.setOnClickListener(this);
		key.setOnTouchListener(this);
		key.setText(digits[4]);
		key.setTextSize(ChinaPayGlobals.keyTextSize);
		key = (Button) padView.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "btn_key5")); 
		numberButtons[5] = key;
		key.setOnClickListener(this);
		key.setOnTouchListener(this);
		key.setText(digits[5]);
		key.setTextSize(ChinaPayGlobals.keyTextSize);
		key = (Button) padView.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "btn_key6")); 
		numberButtons[6] = key;
		key.setOnClickListener(this);
		key.setOnTouchListener(this);
		key.setText(digits[6]);
		key.setTextSize(ChinaPayGlobals.keyTextSize);
		key = (Button) padView.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "btn_key7")); 
		numberButtons[7] = key;
		key.setOnClickListener(this);
		key.setOnTouchListener(this);
		key.setText(digits[7]);
		key.setTextSize(ChinaPayGlobals.keyTextSize);
		key = (Button) padView.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "btn_key8")); 
		numberButtons[8] = key;
		key.setOnClickListener(this);
		key.setOnTouchListener(this);
		key.setText(digits[8]);
		key.setTextSize(ChinaPayGlobals.keyTextSize);
		key = (Button) padView.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "btn_key9")); 
		numberButtons[9] = key;
		key.setOnClickListener(this);
		key.setOnTouchListener(this);
		key.setText(digits[9]);
		key.setTextSize(ChinaPayGlobals.keyTextSize);
		// Backspace keeps its layout label; handleKeyInput deletes only if that label equals the
		// cpay_keyboard_clear string.
		final Button key2 = (Button) padView.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "btn_backspace"));
		numberButtons[10] = key2;
		key2.setOnClickListener(this);
		key2.setOnTouchListener(this);
	}

	/**
	 * 输入处理逻辑
	 */
	private final void handleKeyInput(final String characters) {
		// Applies one key label to passwordInput by content: the cpay_keyboard_clear string
		// deletes the last character, any one-character label is appended, an empty label clears
		// everything, and labels of other lengths are ignored. The clear check comes first, so a
		// clear string of length one would still delete rather than be typed.
		if (characters.equals(context.getResources().getString(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "string", "cpay_keyboard_clear")))) {
			// Deleting from an empty field does nothing.
			if (passwordInput.getText().toString().length() > 0) {
				// Rebuilds the text without its last character; each setText here notifies the
				// text watcher added in onCreate.
				final StringBuffer buffer = new StringBuffer(passwordInput.getText().toString());
				buffer.deleteCharAt(buffer.length() - 1);
				passwordInput.setText(buffer);
			}
		} else if (characters.length() == 1) {
			// Appends only while the length is below maxLength: with maxLength 6, 12345 plus 6
			// gives 123456, and a further 7 is dropped because 6 is not less than 6.
			if (passwordInput.getText().toString().length() < maxLength) {
				final String input = passwordInput.getText().toString() + characters;
				passwordInput.setText(input);
			}
		} else if (characters.length() == 0) {
			// An empty label clears the field.
			passwordInput.setText("");
		}
	}

	/**
	 * Labels for the 16 symbol keys on page one; index i labels symbolButtons[i].
	 */
	private String[] symbolsFirstPage = {
		"~", "`", "!", "@", "#", "$", "%",
		"^", "&", "*", "(", ")", "_", "-", "+", "="
	};
	/**
	 * Page two also has 16 labels, so updateSymbolLabels indexes both pages the same way.
	 */
	private String[] symbolsSecondPage = {
		"{", "}", "[", "]", "|", "\\", "/", ";", 
		":", "\"", "'", "<", ">", ",", ".", "?"
	};
	/**
	 * Symbol keys at 0 to 15 and backspace at 17.
	 */
	private Button[] symbolButtons = new Button[18];
	
	/**
	 * 切换符号界面时更新符号键文字
	 */
	private void updateSymbolLabels() {
		// Relabels the 16 symbol keys from the page chosen by symbolPageSecond and sets the page
		// key to 1/2 or 2/2; needs the symbol pad to be bound first.
		String[] symbols;
		if (symbolPageSecond) {
			symbols = symbolsSecondPage;
		} else {
			symbols = symbolsFirstPage;
		}
		for (int i = 0; i < symbols.length; i++) {
			symbolButtons[i].setText(symbols[i]);
		}
		if (symbolPageSecond) {
			symbolChangeButton.setText("2/2");
		} else {
			symbolChangeButton.setText("1/2");
		}
	}

	/**
	 * True while the letter or symbol pad is shown; the number tab acts only when it is set.
	 */
	private boolean subPadShown = false;
	
	/**
	 * 监听点击按钮动作
	 */
	@Override
	public final void onClick(final View widget) {
		// Branch order matters: tab buttons and enter are matched first, then any other clicked
		// view counts as a key of whichever pad is non-null. A tab whose guard is false falls
		// through to that key handling with its own label.
		if (widget == numButton && subPadShown) {
			// Returning to digits sets both tab flags true and drops the other pads, so the
			// fall-through sees only numberPad.
			subPadShown = false;
			letterButtonEnabled = true;
			numButtonEnabled = true;
			letterPad = null;
			symbolPad = null;
			numButton.setBackgroundResource(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "drawable", "cpay_keyboard_btn1_on"));
			letterButton.setBackgroundColor(Color.TRANSPARENT);
			symbolButton.setBackgroundColor(Color.TRANSPARENT);
			// Since numberPad is nulled whenever another tab is chosen, reselecting the number tab
			// always inflates and reshuffles a new pad.
			keyboardContainer.removeAllViews();
			if (numberPad == null) {
				numberPad = View.inflate(context, AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "layout", "chinapay_keyboard_num"), null);
				bindNumberPad(numberPad);
				// Pads fill the container in both directions.
				final WindowManager.LayoutParams numViewParams = new WindowManager.LayoutParams(
						WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT);
				numberPad.setLayoutParams(numViewParams);
				keyboardContainer.addView(numberPad);
			}
		} else if (widget == letterButton && numButtonEnabled) {			
			// Runs only when numButtonEnabled is true, which is false exactly while the letter pad
			// is shown. Entering always resets to lower case, matching the lower-case labels and
			// a1 drawable set below.
			ChinaPayGlobals.upperCase = false;
			subPadShown = true;
			// numButtonEnabled false marks the letter pad as current; letterButtonEnabled true
			// keeps the symbol tab usable.
			numButtonEnabled = false;
			letterButtonEnabled = true;
			numberPad = null;
			symbolPad = null;
			numButton.setBackgroundColor(Color.TRANSPARENT);
			letterButton.setBackgroundResource(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "drawable", "cpay_keyboard_btn1_on"));
			symbolButton.setBackgroundColor(Color.TRANSPARENT);
			keyboardContainer.removeAllViews();
			if (letterPad == null) {
				letterPad = View.inflate(context, AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "layout", "chinapay_keyboard_letter"), null);
				
				// A fresh letter pad always starts with lower-case labels; updateLetterLabels
				// later rewrites them through letterButtons.
				String[] letters=lowerLetters;
				
				Button key;
				// Lookup order must match upperLetters and lowerLetters, because
				// updateLetterLabels relabels by index.
				key = (Button) letterPad.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "btn_keyA"));
				letterButtons[0] = key;
				key.setOnClickListener(this);
				key.setOnTouchListener(this);
				key.setText(letters[0]);
				key.setTextSize(ChinaPayGlobals.keyTextSize);
				key = (Button) letterPad.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "btn_keyB"));
				letterButtons[1] = key;
				key.setOnClickListener(this);
				key.setOnTouchListener(this);
				key.setText(letters[1]);
				key.setTextSize(ChinaPayGlobals.keyTextSize);
				key = (Button) letterPad.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "btn_keyC"));
				letterButtons[2] = key;
				key.setOnClickListener(this);
				key.setOnTouchListener(this);
				key.setText(letters[2]);
				key.setTextSize(ChinaPayGlobals.keyTextSize);
				key = (Button) letterPad.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "btn_keyD"));
				letterButtons[3] = key;
				key.setOnClickListener(this);
				key.setOnTouchListener(this);
				key.setText(letters[3]);
				key.setTextSize(ChinaPayGlobals.keyTextSize);
				key = (Button) letterPad.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "btn_keyE"));
				letterButtons[4] = key;
				key.setOnClickListener(this);
				key.setOnTouchListener(this);
				key.setText(letters[4]);
				key.setTextSize(ChinaPayGlobals.keyTextSize);
				key = (Button) letterPad.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "btn_keyF"));
				letterButtons[5] = key;
				key.setOnClickListener(this);
				key.setOnTouchListener(this);
				key.setText(letters[5]);
				key.setTextSize(ChinaPayGlobals.keyTextSize);
				key = (Button) letterPad.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "btn_keyG"));
				letterButtons[6] = key;
				key.setOnClickListener(this);
				key.setOnTouchListener(this);
				key.setText(letters[6]);
				key.setTextSize(ChinaPayGlobals.keyTextSize);
				key = (Button) letterPad.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "btn_keyH"));
				letterButtons[7] = key;
				key.setOnClickListener(this);
				key.setOnTouchListener(this);
				key.setText(letters[7]);
				key.setTextSize(ChinaPayGlobals.keyTextSize);
				key = (Button) letterPad.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "btn_keyI"));
				letterButtons[8] = key;
				key.setOnClickListener(this);
				key.setOnTouchListener(this);
				key.setText(letters[8]);
				key.setTextSize(ChinaPayGlobals.keyTextSize);
				key = (Button) letterPad.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "btn_keyJ"));
				letterButtons[9] = key;
				key.setOnClickListener(this);
				key.setOnTouchListener(this);
				key.setText(letters[9]);
				key.setTextSize(ChinaPayGlobals.keyTextSize);
				key = (Button) letterPad.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "btn_keyK"));
				letterButtons[10] = key;
				key.setOnClickListener(this);
				key.setOnTouchListener(this);
				key.setText(letters[10]);
				key.setTextSize(ChinaPayGlobals.keyTextSize);
				key = (Button) letterPad.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "btn_keyL"));
				letterButtons[11] = key;
				key.setOnClickListener(this);
				key.setOnTouchListener(this);
				key.setText(letters[11]);
				key.setTextSize(ChinaPayGlobals.keyTextSize);
				key = (Button) letterPad.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "btn_keyM"));
				letterButtons[12] = key;
				key.setOnClickListener(this);
				key.setOnTouchListener(this);
				key.setText(letters[12]);
				key.setTextSize(ChinaPayGlobals.keyTextSize);
				key = (Button) letterPad.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "btn_keyN"));
				letterButtons[13] = key;
				key.setOnClickListener(this);
				key.setOnTouchListener(this);
				key.setText(letters[13]);
				key.setTextSize(ChinaPayGlobals.keyTextSize);
				key = (Button) letterPad.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "btn_keyO"));
				letterButtons[14] = key;
				key.setOnClickListener(this);
				key.setOnTouchListener(this);
				key.setText(letters[14]);
				key.setTextSize(ChinaPayGlobals.keyTextSize);
				key = (Button) letterPad.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "btn_keyP"));
				letterButtons[15] = key;
				key.setOnClickListener(this);
				key.setOnTouchListener(this);
				key.setText(letters[15]);
				key.setTextSize(ChinaPayGlobals.keyTextSize);
				key = (Button) letterPad.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "btn_keyQ"));
				letterButtons[16] = key;
				key.setOnClickListener(this);
				key.setOnTouchListener(this);
				key.setText(letters[16]);
				key.setTextSize(ChinaPayGlobals.keyTextSize);
				key = (Button) letterPad.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "btn_keyR"));
				letterButtons[17] = key;
				key.setOnClickListener(this);
				key.setOnTouchListener(this);
				key.setText(letters[17]);
				key.setTextSize(ChinaPayGlobals.keyTextSize);
				key = (Button) letterPad.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "btn_keyS"));
				letterButtons[18] = key;
				key.setOnClickListener(this);
				key.setOnTouchListener(this);
				key.setText(letters[18]);
				key.setTextSize(ChinaPayGlobals.keyTextSize);
				key = (Button) letterPad.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "btn_keyT"));
				letterButtons[19] = key;
				key.setOnClickListener(this);
				key.setOnTouchListener(this);
				key.setText(letters[19]);
				key.setTextSize(ChinaPayGlobals.keyTextSize);
				key = (Button) letterPad.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "btn_keyU"));
				letterButtons[20] = key;
				key.setOnClickListener(this);
				key.setOnTouchListener(this);
				key.setText(letters[20]);
				key.setTextSize(ChinaPayGlobals.keyTextSize);
				key = (Button) letterPad.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "btn_keyV"));
				letterButtons[21] = key;
				key.setOnClickListener(this);
				key.setOnTouchListener(this);
				key.setText(letters[21]);
				key.setTextSize(ChinaPayGlobals.keyTextSize);
				key = (Button) letterPad.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "btn_keyW"));
				letterButtons[22] = key;
				key.setOnClickListener(this);
				key.setOnTouchListener(this);
				key.setText(letters[22]);
				key.setTextSize(ChinaPayGlobals.keyTextSize);
				key = (Button) letterPad.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "btn_keyX"));
				letterButtons[23] = key;
				key.setOnClickListener(this);
				key.setOnTouchListener(this);
				key.setText(letters[23]);
				key.setTextSize(ChinaPayGlobals.keyTextSize);
				key = (Button) letterPad.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "btn_keyY"));
				letterButtons[24] = key;
				key.setOnClickListener(this);
				key.setOnTouchListener(this);
				key.setText(letters[24]);
				key.setTextSize(ChinaPayGlobals.keyTextSize);
				key = (Button) letterPad.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "btn_keyZ"));
				letterButtons[25] = key;
				key.setOnClickListener(this);
				key.setOnTouchListener(this);
				key.setText(letters[25]);
				key.setTextSize(ChinaPayGlobals.keyTextSize);
				// Backspace at 26 gets both listeners but keeps its layout label.
				key = (Button) letterPad.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "btn_letter_backspace"));
				letterButtons[26] = key;
				key.setOnClickListener(this);
				key.setOnTouchListener(this);
				
				// The case key gets a click listener but no touch listener, so it shows no preview
				// popup.
				letterSizeButton = (Button) letterPad.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "btn_letter_size")); 
				letterSizeButton.setOnClickListener(this);
				letterSizeButton.setBackgroundResource(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "drawable", "cpay_keyboard_letter_a1"));
				
				final WindowManager.LayoutParams letterViewParams = new WindowManager.LayoutParams(
						WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT);
				letterPad.setLayoutParams(letterViewParams);
				keyboardContainer.addView(letterPad);
			}
		} else if (widget == symbolButton && letterButtonEnabled) {
			// Runs only when letterButtonEnabled is true, which is false exactly while the symbol
			// pad is shown.
			subPadShown = true;
			numButtonEnabled = true;
			letterButtonEnabled = false;
			letterPad = null;
			numberPad = null;
			numButton.setBackgroundColor(Color.TRANSPARENT);
			letterButton.setBackgroundColor(Color.TRANSPARENT);
			symbolButton.setBackgroundResource(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "drawable", "cpay_keyboard_btn1_on"));
			keyboardContainer.removeAllViews();
			if (symbolPad == null) {
				symbolPad = View.inflate(context, AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "layout", "chinapay_keyboard_symbol"), null);
				
				// New symbol pads are labelled from page one and the page key is set to 1/2.
				String[] symbols;
				symbols = symbolsFirstPage;
				
				Button key;
				key = (Button) symbolPad.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "btn_symbol_0"));
				symbolButtons[0] = key;
				key.setOnClickListener(this);
				key.setOnTouchListener(this);
				key.setText(symbols[0]);
				key.setTextSize(ChinaPayGlobals.keyTextSize);
				key = (Button) symbolPad.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "btn_symbol_1"));
				symbolButtons[1] = key;
				key.setOnClickListener(this);
				key.setOnTouchListener(this);
				key.setText(symbols[1]);
				key.setTextSize(ChinaPayGlobals.keyTextSize);
				key = (Button) symbolPad.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "btn_symbol_2"));
				symbolButtons[2] = key;
				key.setOnClickListener(this);
				key.setOnTouchListener(this);
				key.setText(symbols[2]);
				key.setTextSize(ChinaPayGlobals.keyTextSize);
				key = (Button) symbolPad.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "btn_symbol_3"));
				symbolButtons[3] = key;
				key.setOnClickListener(this);
				key.setOnTouchListener(this);
				key.setText(symbols[3]);
				key.setTextSize(ChinaPayGlobals.keyTextSize);
				key = (Button) symbolPad.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "btn_symbol_4"));
				symbolButtons[4] = key;
				key.setOnClickListener(this);
				key.setOnTouchListener(this);
				key.setText(symbols[4]);
				key.setTextSize(ChinaPayGlobals.keyTextSize);
				key = (Button) symbolPad.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "btn_symbol_5"));
				symbolButtons[5] = key;
				key.setOnClickListener(this);
				key.setOnTouchListener(this);
				key.setText(symbols[5]);
				key.setTextSize(ChinaPayGlobals.keyTextSize);
				key = (Button) symbolPad.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "btn_symbol_6"));
				symbolButtons[6] = key;
				key.setOnClickListener(this);
				key.setOnTouchListener(this);
				key.setText(symbols[6]);
				key.setTextSize(ChinaPayGlobals.keyTextSize);
				key = (Button) symbolPad.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "btn_symbol_7"));
				symbolButtons[7] = key;
				key.setOnClickListener(this);
				key.setOnTouchListener(this);
				key.setText(symbols[7]);
				key.setTextSize(ChinaPayGlobals.keyTextSize);
				key = (Button) symbolPad.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "btn_symbol_8"));
				symbolButtons[8] = key;
				key.setOnClickListener(this);
				key.setOnTouchListener(this);
				key.setText(symbols[8]);
				key.setTextSize(ChinaPayGlobals.keyTextSize);
				key = (Button) symbolPad.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "btn_symbol_9"));
				symbolButtons[9] = key;
				key.setOnClickListener(this);
				key.setOnTouchListener(this);
				key.setText(symbols[9]);
				key.setTextSize(ChinaPayGlobals.keyTextSize);
				key = (Button) symbolPad.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "btn_symbol_10"));
				symbolButtons[10] = key;
				key.setOnClickListener(this);
				key.setOnTouchListener(this);
				key.setText(symbols[10]);
				key.setTextSize(ChinaPayGlobals.keyTextSize);
				key = (Button) symbolPad.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "btn_symbol_11"));
				symbolButtons[11] = key;
				key.setOnClickListener(this);
				key.setOnTouchListener(this);
				key.setText(symbols[11]);
				key.setTextSize(ChinaPayGlobals.keyTextSize);
				key = (Button) symbolPad.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "btn_symbol_12"));
				symbolButtons[12] = key;
				key.setOnClickListener(this);
				key.setOnTouchListener(this);
				key.setText(symbols[12]);
				key.setTextSize(ChinaPayGlobals.keyTextSize);
				key = (Button) symbolPad.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "btn_symbol_13"));
				symbolButtons[13] = key;
				key.setOnClickListener(this);
				key.setOnTouchListener(this);
				key.setText(symbols[13]);
				key.setTextSize(ChinaPayGlobals.keyTextSize);
				key = (Button) symbolPad.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "btn_symbol_14"));
				symbolButtons[14] = key;
				key.setOnClickListener(this);
				key.setOnTouchListener(this);
				key.setText(symbols[14]);
				key.setTextSize(ChinaPayGlobals.keyTextSize);
				key = (Button) symbolPad.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "btn_symbol_15"));
				symbolButtons[15] = key;
				key.setOnClickListener(this);
				key.setOnTouchListener(this);
				key.setText(symbols[15]);
				key.setTextSize(ChinaPayGlobals.keyTextSize);
				// The page key has only a click listener, so it never shows a preview.
				symbolChangeButton = (Button) symbolPad.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "btn_symbol_change"));
				symbolChangeButton.setOnClickListener(this);
				symbolChangeButton.setText("1/2");
				// Unlike the digit and letter backspaces, this one gets only a click listener, so
				// it shows no preview popup.
				key = (Button) symbolPad.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "btn_symbol_backspace"));
				symbolButtons[17] = key;
				key.setOnClickListener(this);
				
				final WindowManager.LayoutParams symbolViewParams = new WindowManager.LayoutParams(
						WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT);
				symbolPad.setLayoutParams(symbolViewParams);
				keyboardContainer.addView(symbolPad);
			}
		} else if (widget == enterButton) {
			//点击确认的时候,更新目标按钮的text
			targetButton.setText(passwordInput.getText().toString());
			//如果为密码模式,则将目标按钮的text变为密码模式
			if (ChinaPayGlobals.passwordMode) {
				//目标按钮的TransformationMethod设置为密码模式
				targetButton.setTransformationMethod(PasswordTransformationMethod.getInstance());
			}
			//关闭当前dialog
			dismiss();
			//如果此时nextInput不为空,则获取焦点,然后切换软键盘
			if (nextInput != null) {
				// An EditText next target takes focus and the soft input is toggled so the system
				// keyboard can serve it.
				nextInput.requestFocus();
				final InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			//否则,nextButton直接获取焦点
			} else if (nextButton != null) {
				// A Button next target only takes focus.
				nextButton.requestFocus();
			}
			// Clears the shared current-dialog reference after closing; the back key path does the
			// same.
			AppUtil.currentDialog = null;
		} else if (numberPad != null) {
			// Number pad active: the clicked view's label is the input, so the shuffled labels map
			// straight to digits.
			handleKeyInput(((Button) widget).getText().toString());
		} else if (letterPad != null) {
			// The case key flips the global upper-case flag and relabels; other letter pad views
			// type their label.
			if (widget == letterSizeButton) {
				ChinaPayGlobals.upperCase = !ChinaPayGlobals.upperCase;
				updateLetterLabels();
			} else {
				handleKeyInput(((Button) widget).getText().toString());
			}
		} else if (symbolPad != null) {
			// The page key flips between the two symbol sets; other symbol pad views type their
			// label.
			if (widget == symbolChangeButton) {
				symbolPageSecond = !symbolPageSecond;
				updateSymbolLabels();
			} else {
				handleKeyInput(((Button) widget).getText().toString());
			}
		}
	}
	
	/**
	 * Tab guard flags: numButtonEnabled is false only while the letter pad is shown and
	 * letterButtonEnabled only while the symbol pad is shown; both start true for the number pad.
	 */
	private boolean numButtonEnabled = true;
	private boolean letterButtonEnabled = true;

	/**
	 * 软键盘主界面初始化的时候
	 */
	@Override
	protected final void onCreate(final Bundle savedInstanceState) {
		// Builds the UI from layoutResId, seeds the input from targetButton, sizes the window and
		// shows the number pad.
		super.onCreate(savedInstanceState);
		
		// Content must be set before the findViewById calls below can find anything.
		setContentView(layoutResId);
		
		//1)加载XMl 界面放置键盘的view [android.view.View]
		keyboardView = findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "keyborad_view"));
		//2)获取输入框的视图对象
		passwordInput = (EditText) findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "et_psw_window"));
		//3)获取清除按钮
		clearButton = (Button) findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "xx"));
		//4)为清除按钮添加点击监听事件
		clearButton.setOnClickListener(this);
		
		//如果为密码模式,则将输入框的text变为密码模式
		if (ChinaPayGlobals.passwordMode) {
			//输入框的TransformationMethod设置为密码模式
			passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}
		
		//5)为EdtText设置hint
		passwordInput.setHint(hint);
		//6)将目标按钮的文本赋值给当前键盘界面的输入框
		passwordInput.setText(targetButton.getText().toString());

		//7)发现输入框内的输入字符变化的时候,则回调
		passwordInput.addTextChangedListener(new InputWatcher(this));
		//8)如果此时的输入框为空,则设置清除按钮不可见,否则可见
		if (passwordInput.getText().toString().equals("")) {
			// Visibility here reflects only the text present when the dialog opens.
			clearButton.setVisibility(View.GONE);
		} else {
			clearButton.setVisibility(View.VISIBLE);
		}
		
		//9)加载数字键,给数字键盘按钮设置点击监听事件
		numButton = (Button) findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "btn_num"));
		// The number tab is always enabled; the letter and symbol tabs take keysEnabled.
		numButton.setOnClickListener(this);
		numButton.setOnTouchListener(this);
		
		//10)加载字母键
		letterButton = (Button) findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "btn_letter"));
		letterButton.setEnabled(keysEnabled);
		letterButton.setOnClickListener(this);
		letterButton.setOnTouchListener(this);
		
		//11)加载符号键
		symbolButton = (Button) findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "btn_symbol"));
		symbolButton.setEnabled(keysEnabled);
		symbolButton.setOnClickListener(this);
		symbolButton.setOnTouchListener(this);
		
		//12)加载enter按钮
		enterButton = (Button) findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "btn_enter"));
		enterButton.setOnClickListener(this);
		enterButton.setOnTouchListener(this);
		// Preview sizing in onTouch uses the enter button's size and text size.
		referenceButton = enterButton;
		
		// Pads are static, so values left by an earlier dialog are cleared here; this forces a
		// number pad to be inflated and bound for this instance below.
		numberPad = null;
		letterPad = null;
		symbolPad = null;
		
		//13)为屏幕下半部分键盘 加载当前键盘键盘视图对象
		keyboardContainer = (LinearLayout) findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "id", "ll_keyboard"));
		
		// Places the dialog along the bottom at full width and 60 percent height; for a 1280 pixel
		// tall display, height is 768 and y is 1280 minus 768, which is 512.
		final WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		final Display display = manager.getDefaultDisplay();
		final WindowManager.LayoutParams windowParams = getWindow().getAttributes();
		windowParams.height = (int) (display.getHeight() * 0.6);
		windowParams.width = display.getWidth();
		windowParams.x = 0;
		windowParams.y = display.getHeight() - windowParams.height;
		getWindow().setAttributes(windowParams);
		
		// Empties the container before the first pad is added.
		keyboardContainer.removeAllViews();
		
		//14)首先加载数字键盘的View
		if (numberPad == null) {
			// The initial pad is the shuffled number pad; the tab flags already start in the
			// number-pad state.
			numberPad = View.inflate(context, AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "layout", "chinapay_keyboard_num"), null);
			bindNumberPad(numberPad);
			final WindowManager.LayoutParams numViewParams = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT);
			numberPad.setLayoutParams(numViewParams);
			keyboardContainer.addView(numberPad);
		}
	}

	/**
	 * 返回键关闭键盘
	 */
	@Override
	public final boolean onKeyDown(final int keyCode, final KeyEvent msg) {
		// Back closes the dialog on the first press only, not on auto-repeat, and clears the
		// shared dialog reference as enter does.
		if (keyCode == KeyEvent.KEYCODE_BACK && msg.getRepeatCount() == 0) {
			dismiss();
			AppUtil.currentDialog = null;
		}
		// Returns false for every key, back included, so the event is reported as unhandled.
		return false;
	}

	/**
	 * 触摸时在按键上方显示放大预览
	 */
	@Override
	public final boolean onTouch(final View view, final MotionEvent event) {
		// The minimum preview size is 1.2 times the enter button; a 100 by 60 enter button gives
		// 120 by 72.
		minKeyWidth = (int) (referenceButton.getWidth() * 1.2);
		minKeyHeight = (int) (referenceButton.getHeight() * 1.2);
		// The cast needs a Button; every view this class registers as a touch listener target is
		// one.
		final Button key = (Button) view;
		final String keyText = key.getText().toString();
		final int keyWidth = key.getWidth();
		final int keyHeight = key.getHeight();
		// The preview is 1.2 times the key, raised to the minimum: an 80 by 50 key gives 96 by 60,
		// raised to 120 by 72.
		int popupWidth = (int) (keyWidth * 1.2);
		int popupHeight = (int) (keyHeight * 1.2);
		if (popupWidth < minKeyWidth) {
			popupWidth = minKeyWidth;
		}
		if (popupHeight < minKeyHeight) {
			popupHeight = minKeyHeight;
		}
		// Preview text uses 1.5 times the enter button's text size value.
		final float scaledTextSize = referenceButton.getTextSize() * 1.5f;
		final int[] position = new int[2];
		key.getLocationInWindow(position);
		// Centres the preview horizontally over the key: a 120 wide preview over an 80 wide key
		// starts 20 pixels left of the key.
		final int x = position[0] - (popupWidth - keyWidth) / 2;
		final int y = position[1];
		// The geometry is computed on every event but used only on ACTION_DOWN.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Dismisses any earlier preview first so only one is on screen.
			if (previewPopup != null) {
				previewPopup.dismiss();
			}
			final Button keyPreview = new Button(context);
			keyPreview.setGravity(Gravity.CENTER);
			keyPreview.setWidth(popupWidth);
			keyPreview.setText(keyText);
			keyPreview.setTextColor(Color.WHITE);
			keyPreview.setBackgroundResource(AppUtil.getConstantValue(AppUtil.resourceClassPrefix, "drawable", "cpay_toast_bg"));
			// Only labels shorter than 3 characters get a preview; for longer labels no popup is
			// shown, and the earlier one is already dismissed.
			if (keyPreview.getText().toString().length() < 3) {
				keyPreview.setTextSize(scaledTextSize);
				keyPreview.setTypeface(Typeface.DEFAULT_BOLD);
				// The popup sits 1.3 times the preview height above the key's top, 93 pixels for a
				// 72 high preview.
				previewPopup = new PopupWindow(keyPreview, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				previewPopup.showAtLocation(keyboardView, Gravity.TOP | Gravity.LEFT, x, y - (int) (popupHeight * 1.3));
			}
		}
		// Only the popup from the latest ACTION_DOWN is referenced; a new ACTION_DOWN dismisses
		// the earlier one, and an ACTION_UP or ACTION_CANCEL dismisses this one.
		if (MotionEvent.ACTION_UP == event.getAction() || MotionEvent.ACTION_CANCEL == event.getAction()) {
			if (previewPopup != null) {
				previewPopup.dismiss();
			}
		}
		// Returns false so the touch is not consumed and the button still produces the click that
		// reaches onClick.
		return false;
	}
}

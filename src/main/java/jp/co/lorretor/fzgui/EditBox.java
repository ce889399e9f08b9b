/*
 * Shows a full-screen dialog where the user types text for native code, and returns the result
 * through GuiManager's native callbacks. Native code calls the static showEditBox, which needs an
 * activity registered in GuiManager and moves to that activity's UI thread. There, the constructor
 * turns the option bits into fields, and onCreate builds a title, an edit field and two buttons
 * and maps the mode, flag and return-type codes onto Android input types. The Decide button or the
 * keyboard's Done action runs execute, which checks and reflows the text and reports it with code
 * 1. Cancel reports an empty string with code -1.
 */
package jp.co.lorretor.fzgui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

public class EditBox extends Dialog {

    // 定数
    // コンストラクタ引数用インプットモード
    private final int kEditBoxInputModeAny              = 0;
    private final int kEditBoxInputModeEmailAddr        = 1;
    private final int kEditBoxInputModeNumeric           = 2;
    private final int kEditBoxInputModePhoneNumber      = 3;
    private final int kEditBoxInputModeUrl               = 4;
    private final int kEditBoxInputModeDecimal          = 5;
    private final int kEditBoxInputModeSingleLine        = 6;
    
    // コンストラクタ引数用インプットフラグ
    private final int kEditBoxInputFlagPassword                 = 0;
    private final int kEditBoxInputFlagSensitive                = 1;
    private final int kEditBoxInputFlagInitialCapsWord          = 2;
    private final int kEditBoxInputFlagInitialCapsSentence      = 3;
    private final int kEditBoxInputFlagInitialCapsAllCharacters= 4;
    
    // コンストラクタ引数用リターンタイプ
    private final int kKeyboardReturnTypeDefault    = 0;
    private final int kKeyboardReturnTypeDone       = 1;
    private final int kKeyboardReturnTypeSend       = 2;
    private final int kKeyboardReturnTypeSearch     = 3;
    private final int kKeyboardReturnTypeGo         = 4;
    
    // コンストラクタ引数用オプション属性定義
    // リターンキーアクション
    private final static int OPT_ATTR_ENTERKEY_ACITON_DONE    = 0x0002;
    // 初期値文字列選択
    private final static int OPT_ATTR_INITSTR_SELECTED        = 0x0001;
    // ASCIIのみ入力
    private final static int OPT_ATTR_ASCII_MODE              = 0x0004;
    // 人の名前の入力
    private final static int OPT_ATTR_PERSON_NAME             = 0x0008;
    
    /**
     * InputType bits built in onCreate from the flag and the mode, then ORed together in
     * setInputType.
     */
    private int mInputFlagConstraints;
    private int mInputModeContraints;
    private boolean mIsMultiline;
    /**
     * When true, the delayed setup selects the whole initial text.
     */
    private boolean mIsInitStrSelected;

    // Widgets
    private TextView mTextViewTitle;
    private EditText mInputEditText;
    private Button mCancelButton;
    private Button mDecideButton;

    // Params.
    private final String mTitle;
    private final String mMessage;
    private final int mInputMode;
    private final int mInputFlag;
    private final int mReturnType;
    /**
     * Total character limit including line breaks. A value of 0 or less installs no length filter.
     */
    private final int mMaxLength;
    private final int mMaxLineCount;
    private final boolean mAsciiMode;
    private final boolean mPersonName;
    private final String mDecideString;
    private final String mCancelString;

    /**
     * Entry point for native code, which may call it from any thread. It returns without showing
     * anything when GuiManager has no activity; otherwise it posts creation onto that activity's
     * UI thread, where views must be created.
     */
    public static void showEditBox (String pTitle, String pMessage, String pDecideString, String pCancelString, int pInputMode, int pInputFlag, int pReturnType, int pMaxLength, int pMaxLine,int optionAttr) {
        if (GuiManager.getActivity() == null) {
            return;
        }

        ((Activity)GuiManager.getActivityClass().cast(GuiManager.getActivity())).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showEditBox((Activity)GuiManager.getActivityClass().cast(GuiManager.getActivity()),pTitle,pMessage,pDecideString,pCancelString,pInputMode,pInputFlag,pReturnType,pMaxLength,pMaxLine,optionAttr);
            } 
        }); // Activity.runOnUiThread
    }

    /**
     * Must be called on the UI thread. setCancelable(false) stops the back key from closing the
     * dialog, so the result comes through a button or the Done action.
     */
    public static void showEditBox (Activity activity, String pTitle, String pMessage, String pDecideString, String pCancelString, int pInputMode, int pInputFlag, int pReturnType, int pMaxLength, int pMaxLine,int optionAttr) {
        final EditBox editBox = new EditBox(activity, pTitle, pMessage, pDecideString, pCancelString, pInputMode, pInputFlag, pReturnType, pMaxLength, pMaxLine, optionAttr);
        editBox.setCancelable(false);
        editBox.setOwnerActivity(activity);
        editBox.show();
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Content View.
        getWindow().setBackgroundDrawable(new ColorDrawable(0x80000000)); // Dim
        // Root column holding the title, the edit field, and a row where Cancel and Decide split
        // the width equally through their 1.0 weights.
        final LinearLayout linearLayoutRoot = new LinearLayout(this.getContext());
        linearLayoutRoot.setOrientation(LinearLayout.VERTICAL);
        final LayoutParams layoutParamsRoot = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        {
            mTextViewTitle = new TextView(this.getContext());
            final LayoutParams layoutParamsTextViewTitle = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParamsTextViewTitle.leftMargin = layoutParamsTextViewTitle.rightMargin = convertDipsToPixels (10);
            mTextViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            linearLayoutRoot.addView(mTextViewTitle, layoutParamsTextViewTitle);

            mInputEditText = new EditText (this.getContext());
            mInputEditText.setGravity(Gravity.TOP);
            final LayoutParams layoutParamsInputEditText = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            layoutParamsInputEditText.leftMargin = layoutParamsInputEditText.rightMargin = convertDipsToPixels (10);
            linearLayoutRoot.addView(mInputEditText, layoutParamsInputEditText);

            final LinearLayout linearLayoutButton = new LinearLayout(this.getContext());
            linearLayoutButton.setOrientation(LinearLayout.HORIZONTAL);
            {
                mCancelButton = new Button(this.getContext());
                mCancelButton.setText(mCancelString);
                mCancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The text is cleared before being read back, so Cancel reports an empty
                        // string. The keyboard is hidden before dismiss, while the field still has
                        // its window.
                        mInputEditText.setText("");
                        closeKeyboard();
                        dismiss();
                        GuiManager.onEndInputText(mInputEditText.getText().toString(), -1);
                    }
                });
                final LayoutParams layoutParamsButton = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f);
                layoutParamsButton.leftMargin = layoutParamsButton.rightMargin = convertDipsToPixels (10);
                linearLayoutButton.addView(mCancelButton, layoutParamsButton);

                mDecideButton = new Button(this.getContext());
                mDecideButton.setText(mDecideString);
                mDecideButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        execute();
                    }
                });
                final LayoutParams layoutParamsButton2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f);
                layoutParamsButton2.leftMargin = layoutParamsButton2.rightMargin = convertDipsToPixels (10);
                linearLayoutButton.addView(mDecideButton, layoutParamsButton2);
            }
            linearLayoutRoot.addView(linearLayoutButton);
        }
        setContentView(linearLayoutRoot, layoutParamsRoot);

        // Full Screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Widget Attributes.
        mTextViewTitle.setText(mTitle);
        mInputEditText.setText(mMessage);

        // IME_FLAG_NO_EXTRACT_UI asks the keyboard not to open its full-screen extract editor.
        // Reading the options back into iImeOption1 lets the return-type switch below keep this
        // flag.
        final int iImeOption = mInputEditText.getImeOptions();
        mInputEditText.setImeOptions(iImeOption | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        final int iImeOption1 = mInputEditText.getImeOptions();

        // A mode outside 0 to 6 matches no case and leaves mInputModeContraints unchanged, which
        // is 0 on a fresh dialog.
        switch (mInputMode){
            case kEditBoxInputModeAny:
                mInputModeContraints = InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE;
                break;
            case kEditBoxInputModeEmailAddr:
                mInputModeContraints = InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                break;
            case kEditBoxInputModeNumeric:
                mInputModeContraints = InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED;
                break;
            case kEditBoxInputModePhoneNumber:
                mInputModeContraints = InputType.TYPE_CLASS_PHONE;
                break;
            case kEditBoxInputModeUrl:
                mInputModeContraints = InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_URI;
                break;
            case kEditBoxInputModeDecimal:
                mInputModeContraints = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
                break;
            case kEditBoxInputModeSingleLine:
                mInputModeContraints = InputType.TYPE_CLASS_TEXT;
                break;
        }
        if (mIsMultiline) {
            mInputModeContraints |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        }

        if (mAsciiMode) {
            mInputModeContraints |= InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_TEXT_VARIATION_PASSWORD; 
        }
        // This replaces every mode bit set above with a text class person name, rather than adding
        // to them.
        if (mPersonName) {
            mInputModeContraints = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME;
        }

        // Flag code 0 means password, so a caller passing 0 gets a password field. A code outside
        // 0 to 4 adds no bits.
        switch (mInputFlag){
            case kEditBoxInputFlagPassword:
                mInputFlagConstraints = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                break;
            case kEditBoxInputFlagInitialCapsWord:
                mInputFlagConstraints = InputType.TYPE_TEXT_FLAG_CAP_WORDS;
                break;
            case kEditBoxInputFlagInitialCapsSentence:
                mInputFlagConstraints = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
                break;
            case kEditBoxInputFlagInitialCapsAllCharacters:
                mInputFlagConstraints = InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
                break;
            case kEditBoxInputFlagSensitive:
                mInputFlagConstraints = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
                break;
        }
        mInputEditText.setInputType(mInputFlagConstraints | mInputModeContraints);

        // The constructor only ever yields Default or Done here, taken from the
        // OPT_ATTR_ENTERKEY_ACITON_DONE bit.
        switch (mReturnType){
            case kKeyboardReturnTypeDefault:
                mInputEditText.setImeOptions(iImeOption1 | EditorInfo.IME_ACTION_NONE);
                break;
            case kKeyboardReturnTypeDone:
                mInputEditText.setImeOptions(iImeOption1 | EditorInfo.IME_ACTION_DONE);
                break;
            case kKeyboardReturnTypeSend:
                mInputEditText.setImeOptions(iImeOption1 | EditorInfo.IME_ACTION_SEND);
                break;
            case kKeyboardReturnTypeSearch:
                mInputEditText.setImeOptions(iImeOption1 | EditorInfo.IME_ACTION_SEARCH);
                break;
            case kKeyboardReturnTypeGo:
                mInputEditText.setImeOptions(iImeOption1 | EditorInfo.IME_ACTION_GO);
                break;
            default:
                mInputEditText.setImeOptions(iImeOption1 | EditorInfo.IME_ACTION_NONE);
                break;
        }

        // setFilters replaces any existing filters with this single length limit.
        if (mMaxLength > 0) {
            // MaxLength.
            final InputFilter[] arrayFilters = new InputFilter[1];
            arrayFilters[0] = new InputFilter.LengthFilter(mMaxLength);
            mInputEditText.setFilters(arrayFilters);
        }

        // Posted 200 ms later on the Handler of the thread running onCreate. This way focusing,
        // cursor placement and the keyboard happen after show() has returned rather than during
        // window creation.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mInputEditText.requestFocus();
                // The cursor goes to the end of the initial text; selectAll below overrides this
                // when OPT_ATTR_INITSTR_SELECTED was passed.
                mInputEditText.setSelection(mInputEditText.length());

                // With more than one line, setting the minimum and maximum to the same count gives
                // the field a fixed height of exactly mMaxLineCount lines.
                if (mMaxLineCount > 1) {
                    mInputEditText.setInputType(mInputEditText.getInputType() | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    mInputEditText.setSingleLine(false);
                    mInputEditText.setVerticalScrollBarEnabled(true);
                    mInputEditText.setMinLines(mMaxLineCount);
                    mInputEditText.setMaxLines(mMaxLineCount);
                }
                if (mIsInitStrSelected) {
                    mInputEditText.selectAll();
                }
                openKeyboard();
            }
        }, 200);

        // Only the Done action submits. Returning false for any other action leaves it to the
        // framework's default handling.
        mInputEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    execute();
                    return true;
                }
                else {
                    return false;
                }
            }
        });
    }

    public EditBox (Context context, String pTitle, String pMessage, String pDecideString, String pCancelString, int pInputMode, int pInputFlag, int pReturnType, int pMaxLength, int pMaxLineCount, int optionAttr){
        // This translucent full-screen theme is combined with the dim background set in onCreate.
        super(context,android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        mTitle = pTitle;
        mMessage = pMessage;
        mInputMode = pInputMode;
        mInputFlag = pInputFlag;
        // The limit counts the breaks between lines. Example: pMaxLength 10 with pMaxLineCount 3
        // gives 10*3 + 2 = 32. With one line the limit is just pMaxLength, and a line count of 0
        // gives 0, which disables the filter.
        mMaxLength = pMaxLength * pMaxLineCount
            + (pMaxLineCount > 1 ? pMaxLineCount - 1 : 0);
        mMaxLineCount = pMaxLineCount;
        mReturnType = (optionAttr & OPT_ATTR_ENTERKEY_ACITON_DONE) != 0 ? kKeyboardReturnTypeDone : kKeyboardReturnTypeDefault;
        mAsciiMode = (optionAttr & OPT_ATTR_ASCII_MODE) != 0;
        mPersonName = (optionAttr & OPT_ATTR_PERSON_NAME) != 0;
        mDecideString = pDecideString;
        mCancelString = pCancelString;
        mIsInitStrSelected = (optionAttr & OPT_ATTR_INITSTR_SELECTED) != 0;
    }

    /**
     * Example: a density of 2.0 turns the 10 dp margins into Math.round(20.0) = 20 pixels.
     */
    private int convertDipsToPixels (final float dips) {

        float density = getContext().getResources().getDisplayMetrics().density;

        return Math.round(dips * density);
    }

    private void openKeyboard() {
        final InputMethodManager inputMethodManager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(mInputEditText, 0);
    }

    /**
     * Uses the field's window token; both Cancel and execute call this before dismiss.
     */
    private void closeKeyboard() {
        final InputMethodManager inputMethodManager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(mInputEditText.getWindowToken(), 0);
    }

    private void execute() {
        // The text first passes through the native GuiManager.onCutEmoji, and the checks below
        // apply to what it returns.
        final String inputedString = GuiManager.onCutEmoji(mInputEditText.getText().toString());

        if (mMaxLineCount > 1) {
            // split drops trailing empty strings, so trailing newlines don't count toward the line
            // limit; for example, "a\nb\n\n" gives 2 entries.
            final String arrayString[] = inputedString.split("\n");

            if (arrayString.length > mMaxLineCount) {
                // With too many lines, the field is reset to the initial text and the dialog stays
                // open without reporting anything.
                mInputEditText.setText(mMessage);
            }
            else {
                // Recovers the per-line width from the total: (10*3 + 2) / 3 = 10 by integer
                // division.
                int iLineLength = mMaxLength / mMaxLineCount;
                String strResult = "";
                int lineCount = 1;

                // Reflows the text so no line goes past iLineLength characters, adding a break
                // where a line is too long. Text past the last allowed line is cut off.
                for (int i = 0, j = 0; i < inputedString.length(); i++, j++) {
                    final String str = String.valueOf(inputedString.charAt(i));

                    if (inputedString.charAt(i)=='\n') {
                        if (lineCount >= mMaxLineCount) {
                            break;
                        }

                        if (lineCount < mMaxLineCount) {
                            lineCount++;
                        }

                        // Set to -1 because j++ at the end of this iteration brings it to 0 for
                        // the first character of the new line.
                        j = -1;
                    }

                    // Breaks before the character that would exceed the width. Example: with width
                    // 10 and 2 lines, "abcdefghijKLMNOPQRSTUV" becomes "abcdefghij\nKLMNOPQRST",
                    // and "UV" is dropped once the line limit is reached.
                    if (j>=iLineLength) {
                        if (lineCount >= mMaxLineCount) {
                            break;
                        }

                        if (lineCount < mMaxLineCount) {
                            ++lineCount;
                            strResult += "\n";
                        }

                        j = 0;
                    }

                    strResult += str;
                }

                // Result code 1 marks a decided entry; it is reported before the keyboard closes
                // and the dialog is dismissed.
                GuiManager.onEndInputText(strResult, 1);
                closeKeyboard();
                dismiss();
            }
        }
        else {
            // 一行以上で有効な文字数
            if (0 < inputedString.length() && 0 < inputedString.replaceAll(" ", "").replaceAll("\u3000", "").length())
            {
                // Reached only when the text has a character other than an ASCII space or U+3000,
                // so input of only spaces is never reported.
                GuiManager.onEndInputText(inputedString, 1);
                closeKeyboard();
                dismiss();
            }
            else
            {
                // For blank input, the initial text is restored and the dialog stays open.
                mInputEditText.setText(mMessage);
            }
        }
    }
}

/*
 * Shows the order held in CheckOrderTask.orderInfo, reveals an input for each cardholder field the
 * order leaves empty, and on the OK button validates those inputs, writes them back into that same
 * order object and starts an OrderPayTask. onCreate chooses which rows are visible from
 * ChinaPayConfig.payType and the order's fields. onClick then tests isShown on each input, so the
 * visibility set in onCreate decides which values get checked. The PIN and CVN2 are read from the
 * text of buttons that open a custom keypad through showKeyboard. payType "1" and "2" build
 * different OrderPayTask argument lists, and card type "01" takes the expiry-and-CVN2 path instead
 * of the PIN path.
 */
package com.lanvilio.chinapay.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvilio.chinapay.util.AppUtil;
import com.lanvilio.chinapay.util.ChinaPayConfig;
import com.lanvilio.chinapay.util.ChinaPayGlobals;
import com.lanvilio.chinapay.util.PinEncryptor;
import com.lanvilio.chinapay.data.OrderInfo;
import com.lanvilio.chinapay.task.CheckOrderTask;
import com.lanvilio.chinapay.task.OrderPayTask;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Payment info screen. It shows the order that CheckOrderTask loaded, collects any cardholder
 * fields the order lacks, then starts OrderPayTask. Every view is found by name through
 * AppUtil.getConstantValue in AppUtil.resourceClassPrefix, so the layout must define each id used here.
 */
public class InfoMain extends Activity implements android.view.View.OnClickListener
{

    /**
     * Registered with addActivity at the start of onCreate, before either guard branch can call
     * app.finishAll().
     */
    ChinaPayApplication app;

    /**
     * Entries of the cp_idtype string array; both the spinner adapter and the code-to-label
     * mapping use it, and that mapping indexes up to position 5, so the array needs at least six
     * entries.
     */
    String idTypes[];

    Button backButton;
    Button helpButton;
    ImageView dropdownImage;
    Button okButton;

    ScrollView scrollView;

    LinearLayout moneyZone;
    LinearLayout hideInfo;
    RelativeLayout phoneZone;
    RelativeLayout emailZone;
    LinearLayout productZone;
    TextView phoneText;
    TextView emailText;

    TextView merchantNameText;
    TextView productNameText;
    TextView moneyText;
    TextView orderNumberText;
    TextView orderTimeText;

    TextView nameLabel;
    TextView idTypeLabel;
    TextView idNoLabel;
    TextView phoneLabel;
    TextView emailLabel;
    TextView cardNumLabel;

    Spinner idTypeSpinner;

    EditText nameInput;
    EditText idNoInput;
    EditText phoneInput;
    EditText emailInput;
    EditText cardNumInput;
    EditText expiryInput;

    Button passwordButton;
    Button cvn2Button;

    /**
     * Same object as CheckOrderTask.orderInfo, not a copy: the setters called in onClick change
     * that shared object, and the OrderPayTask arguments are read back from it with its getters.
     */
    OrderInfo order;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        app = (ChinaPayApplication)getApplication();
        app.addActivity(this);

        // A non-null savedInstanceState means the activity is being recreated; if payType is empty
        // at that point, no views are built, an error dialog is shown and every registered
        // activity is finished.
        if (savedInstanceState != null && ChinaPayConfig.payType.equals(""))
        {
            AppUtil.showResultDialog(InfoMain.this, "9902", "\u975e\u6cd5\u64cd\u4f5c,\u8bf7\u9000\u51fa\u540e\u91cd\u65b0\u652f\u4ed8", "\u7cfb\u7edf\u5185\u5b58\u88ab\u56de\u6536");
            app.finishAll();
        }
        else if (AppUtil.resourceClassPrefix.equals(""))
        {
            // Reached when resourceClassPrefix is empty; every view and resource lookup below
            // depends on it, so the flow stops with the same dialog text and no detail message.
            AppUtil.showResultDialog(InfoMain.this, "9902", "\u975e\u6cd5\u64cd\u4f5c,\u8bf7\u9000\u51fa\u540e\u91cd\u65b0\u652f\u4ed8", null);
            app.finishAll();
        }
        else
        {
            // requestWindowFeature has to run before setContentView; Android throws if a window
            // feature is requested after the content is set.
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);

            setContentView(AppUtil.getConstantValue(AppUtil.resourceClassPrefix,"layout", "chinapay_info_main"));
            
            order = CheckOrderTask.orderInfo;
    
            idTypes = getResources().getStringArray(AppUtil.getConstantValue(AppUtil.resourceClassPrefix,"array", "cp_idtype"));
    
            this.okButton = (Button) this.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix,"id", "btn_ok"));
            this.okButton.setOnClickListener(this);
    
            this.backButton = (Button) this.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix,"id", "btn_back"));
            this.backButton.setOnClickListener(this);
    
            this.helpButton = (Button) this.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix,"id", "btn_help"));
            this.helpButton.setOnClickListener(this);
    
            moneyZone = (LinearLayout) this.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix,"id", "shangpin_money"));
    
            dropdownImage = (ImageView)this.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix,"id", "img_xiala"));
            dropdownImage.setOnClickListener(this);
    
            hideInfo = (LinearLayout) this.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix,"id", "hide_info"));
    
            scrollView = (ScrollView) this.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix,"id", "scroll_view"));
    
            phoneZone = (RelativeLayout)this.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix,"id", "phone_zone"));
            emailZone = (RelativeLayout)this.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix,"id", "email_zone"));
            phoneText = (TextView) this.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix,"id", "txt_phone"));
            emailText = (TextView) this.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix,"id", "txt_email"));
            productZone = (LinearLayout)this.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix,"id", "shangpin_zone"));
    
            // The PIN field is a Button, not an EditText: its key listener is cleared, a click
            // opens the custom keypad through showKeyboard, and the pay step reads the PIN back
            // from the button's text.
            this.passwordButton = (Button) this.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix,"id", "et_password"));
            this.passwordButton.setOnClickListener(this);
            this.passwordButton.setOnKeyListener(null);
            // payType "1" hides the money row here; further down the same payType also hides the
            // product row and expands hideInfo.
            if (ChinaPayConfig.payType.equals("1")) moneyZone.setVisibility(View.GONE);
    
            this.okButton.setText(AppUtil.getConstantValue(AppUtil.resourceClassPrefix,"string", "cp_ok"));
    
            merchantNameText = (TextView)this.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix,"id", "shanghu_name"));
            productNameText = (TextView) this.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix,"id", "shangpin_name"));
            moneyText = (TextView) this.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix,"id", "tv_money"));
            orderNumberText = (TextView) this.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix,"id", "dingdan_number"));
            orderTimeText = (TextView) this.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix,"id", "dingdan_time"));
    
            // A null or empty product name is shown as a fixed placeholder string instead of a
            // blank row.
            if (order.getProductName() == null || order.getProductName().equals(""))
            {
                productNameText.setText("\u65e0");
            }
            else
            {
                productNameText.setText(order.getProductName());
            }
            merchantNameText.setText(order.getMerchantName());
            moneyText.setText(AppUtil.formatAmount(order.getMoney()) + "\u5143");
            orderNumberText.setText(ChinaPayConfig.merchantOrderId);
            // Order number and time come from ChinaPayConfig, not from the OrderInfo object.
            orderTimeText.setText(AppUtil.formatDateTime(ChinaPayConfig.orderTime));
    
            nameLabel = (TextView) this.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix,"id", "tv_name"));
            nameInput = (EditText) this.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix,"id", "et_name"));
    
            idTypeLabel = (TextView) this.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix,"id", "tv_zhengjian"));
            idTypeSpinner = (Spinner) this.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix,"id", "et_idtype"));
    
            idNoLabel = (TextView) this.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix,"id", "tv_zhengjian_num"));
            idNoInput = (EditText) this.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix,"id", "et_idno"));
    
            cardNumLabel = (TextView) this.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix,"id", "tv_card_num"));
            cardNumInput = (EditText) this.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix,"id", "et_card_num"));
    
            phoneLabel = (TextView) this.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix,"id", "tv_phone_num"));
            phoneInput = (EditText) this.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix,"id", "et_phone_num"));
    
            emailLabel = (TextView) this.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix,"id", "tv_email"));
            emailInput = (EditText) this.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix,"id", "et_email"));
    
            this.expiryInput = (EditText) this.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix,"id", "et_youxiaoqi"));
    
            this.cvn2Button = (Button) this.findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix,"id", "et_cvn2"));
            this.cvn2Button.setOnClickListener(this);
            this.cvn2Button.setOnKeyListener(null);
    
            // getCardType must be non-null, since equals is called on it. Card type "01" reveals
            // the expiry input and CVN2 button and hides the PIN button; for any other type these
            // three views keep the visibility the layout gives them.
            if (order.getCardType().equals("01"))
            {
                cvn2Button.setVisibility(View.VISIBLE);
                expiryInput.setVisibility(View.VISIBLE);
                passwordButton.setVisibility(View.GONE);
            }
    
            // Each cardholder field follows the same rule: a null or empty value hides the
            // read-only label and reveals the matching input, otherwise the label shows the stored
            // value.
            if ((order.getName() == null || order.getName().equals("")))
            {
                nameLabel.setVisibility(View.GONE);
                nameInput.setVisibility(View.VISIBLE);
            }
            else
            {
                nameLabel.setText(order.getName());
            }
    
            if ((order.getIdType() == null || order.getIdType().equals("")))
            {
                idTypeLabel.setVisibility(View.GONE);
                idTypeSpinner.setVisibility(View.VISIBLE);
    
                // The spinner gets an adapter only in this branch, which is also where it is made
                // visible.
                ArrayAdapter<String> idTypeAdaptor = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, idTypes);
                idTypeSpinner.setAdapter(idTypeAdaptor);
            }
            else
            {
                // Maps the stored code to a label: "01" to "05" pick idTypes[0] to idTypes[4], and
                // any other non-empty code, e.g. "99" or "07", falls through to idTypes[5].
                idTypeLabel.setText(
                (order.getIdType().equals("01") ? idTypes[0]
                : (order.getIdType().equals("02") ? idTypes[1]
                : (order.getIdType().equals("03") ? idTypes[2]
                : (order.getIdType().equals("04") ? idTypes[3]
                : (order.getIdType().equals("05") ? idTypes[4] : idTypes[5]))))));
            }
    
            if ((order.getIdNo() == null || order.getIdNo().equals("")))
            {
                idNoLabel.setVisibility(View.GONE);
                idNoInput.setVisibility(View.VISIBLE);
            }
            else
            {
                idNoLabel.setText(order.getIdNo());
            }
    
            if ((order.getCardNum() == null || order.getCardNum().equals("")))
            {
                cardNumLabel.setVisibility(View.GONE);
                cardNumInput.setVisibility(View.VISIBLE);
            }
            else
            {
                cardNumLabel.setText(order.getCardNum());
            }
    
            // With payType "1", phone and email are handled three ways: null hides the whole zone,
            // an empty string hides the label and caption and reveals the input, and any other
            // value is shown in the label. For every other payType both zones are hidden.
            if (ChinaPayConfig.payType.equals("1"))
            {
                if (order.getPhone() == null || order.getPhone().equals("")) {
                    if (order.getPhone() == null) phoneZone.setVisibility(View.GONE);
                    else 
                    {
                        phoneLabel.setVisibility(View.GONE);
                        phoneText.setVisibility(View.GONE);
                        phoneInput.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    phoneLabel.setText(order.getPhone());
                }
                if (order.getEmail() == null || order.getEmail().equals("")) {
                    if (order.getEmail() == null) emailZone.setVisibility(View.GONE);
                    else 
                    {
                        emailLabel.setVisibility(View.GONE);
                        emailText.setVisibility(View.GONE);
                        emailInput.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    emailLabel.setText(order.getEmail());
                }
                // With payType "1" the product row and the dropdown image are removed and hideInfo
                // is shown expanded, so the dropdown toggle is not offered on this screen.
                productZone.setVisibility(View.GONE);
                dropdownImage.setVisibility(View.GONE);
                hideInfo.setVisibility(View.VISIBLE);
            }
            else
            {
                phoneZone.setVisibility(View.GONE);
                emailZone.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Dispatches on view.getId(), resolving each candidate id name through
     * AppUtil.getConstantValue on every click, so a new clickable view needs both a
     * setOnClickListener call in onCreate and a matching branch here.
     */
    public void onClick(View view)
    {
        // Taps that AppUtil.isDoubleClick rejects are dropped before any view is matched.
        if (AppUtil.isDoubleClick())
        {
            return;
        }

        //点击返回退出应用的操作
        if (view.getId() == AppUtil.getConstantValue(AppUtil.resourceClassPrefix,"id", "btn_back"))
        {
            // An empty payType makes this button a no-op.
            if(!ChinaPayConfig.payType.equals(""))
            {
                AppUtil.showExitConfirm(InfoMain.this);
            }
        }
        else if (view.getId() == AppUtil.getConstantValue(AppUtil.resourceClassPrefix,"id", "btn_ok"))
        {
            // Any exception from validation or from building the task is caught and only printed,
            // with no toast shown to the user.
            try
            {
                //点击支付按钮的操作，判断填写的信息是否有效，显示页面使用哪些数据做校验
                String nameStr = "";
                String idNo = "";
                String idTypeStr = "";
                String phone = "";
                String emailStr = "";
                String cardNoStr = "";
                String passwordStr = "";
                
                // isShown is true only when the view and all its ancestors are visible, so inputs
                // still hidden after onCreate are skipped. Each valid value is written into order
                // right away; if a later check returns early, values set by earlier checks stay in
                // order.
                if (this.nameInput.isShown())
                {
                    nameStr = nameInput.getText().toString().trim();
                    if (nameStr == null || nameStr.equals(""))
                    {
                        Toast.makeText(InfoMain.this, "\u59d3\u540d\u4e0d\u80fd\u4e3a\u7a7a\uff01", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    else
                    {
                        order.setName(nameStr);
                    }
                }
                
                if (this.idTypeSpinner.isShown())
                {
                    // The spinner is backed by idTypes; the order stores the selected entry's code,
                    // "01" to "05" for idTypes[0] to idTypes[4] and "99" for idTypes[5].
                    idTypeStr = (String)idTypeSpinner.getSelectedItem();
                    if (idTypeStr == null || idTypeStr.equals(""))
                    {
                        Toast.makeText(InfoMain.this, "\u8eab\u4efd\u7c7b\u578b\u4e0d\u80fd\u4e3a\u7a7a\uff01", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    else
                    {
                        // For example, position 2 gives "0" + 3, i.e. "03"; position 5 and beyond
                        // give "99".
                        order.setIdType(idTypeSpinner.getSelectedItemPosition() < 5 ? "0" + (idTypeSpinner.getSelectedItemPosition() + 1) : "99");
                    }
                }
                
                if (this.idNoInput.isShown())
                {
                    idNo = idNoInput.getText().toString().trim();
                    if (idNo == null || idNo.equals(""))
                    {
                        Toast.makeText(InfoMain.this, "\u8bc1\u4ef6\u53f7\u7801\u4e0d\u80fd\u4e3a\u7a7a\uff01", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    else
                    {
                        order.setIdNo(idNo);
                    }
                }
                
                // The card number is stored before the PIN step because PinEncryptor.encrypt below
                // takes order.getCardNum() as an input.
                if (this.cardNumInput.isShown())
                {
                    cardNoStr = cardNumInput.getText().toString().trim();
                    if (cardNoStr == null || cardNoStr.equals(""))
                    {
                        Toast.makeText(InfoMain.this, "\u5361\u53f7\u4e0d\u80fd\u4e3a\u7a7a\uff01", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    else
                    {
                        order.setCardNum(cardNoStr);
                    }
                }
                
                // Only payType "1" validates phone and email; its tasks pass them and use an empty
                // string as the last argument.
                if (ChinaPayConfig.payType.equals("1"))
                {
                    if (this.phoneInput.isShown())
                    {
                        // Empty input and an isValidPhone failure give different toasts;
                        // isValidPhone accepts 7 to 11 digits only, so "12345678" passes while
                        // "+12345678" or "123-4567" fail.
                        phone = phoneInput.getText().toString().trim();
                        if (phone == null || phone.equals(""))
                        {
                            Toast.makeText(InfoMain.this, "\u624b\u673a\u53f7\u7801\u4e0d\u80fd\u4e3a\u7a7a\uff01", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        else if (!isValidPhone(phone))
                        {
                            Toast.makeText(InfoMain.this, "\u8bf7\u8f93\u5165\u6709\u6548\u7684\u624b\u673a\u53f7\u7801\uff01", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        else
                        {
                            order.setPhone(phone);
                        }
                    }
                    
                    if (this.emailInput.isShown())
                    {
                        emailStr = emailInput.getText().toString().trim();
                        if (emailStr == null || emailStr.equals(""))
                        {
                            Toast.makeText(InfoMain.this, "\u90ae\u7bb1\u5730\u5740\u4e0d\u80fd\u4e3a\u7a7a\uff01", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        else
                        {
                            // The Android Patterns.EMAIL_ADDRESS regex is compiled into a new
                            // Pattern and matched with matches(), so the whole trimmed text has to
                            // fit the pattern, not just a part of it.
                            Pattern pattern = Pattern.compile(Patterns.EMAIL_ADDRESS.toString()); 
                            Matcher matcher = pattern.matcher(emailStr);
                            if(!matcher.matches())
                            {
                                Toast.makeText(InfoMain.this, "\u8bf7\u8f93\u5165\u6709\u6548\u7684\u90ae\u7bb1\u5730\u5740\uff01", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            order.setEmail(emailStr);
                        }
                    }
                    
                    // Card type "01" sends expiry and CVN2 with an empty PIN argument; other card
                    // types send an encrypted PIN with empty expiry and CVN2 arguments.
                    if (order.getCardType().equals("01"))
                    {
                        if (!validateExpiryAndCvn2())
                        {
                            return;
                        }
                        // When order.getPhone() or getEmail() is null, the input's current text is
                        // passed; otherwise the stored value is passed, which may have been set
                        // just above.
                        new OrderPayTask(
                           InfoMain.this,
                           order.getCardType(),
                           order.getCardNum(),
                           "",
                           expiryInput.getText().toString().trim(),
                           cvn2Button.getText().toString().trim(),
                           order.getName(),
                           order.getIdType(),
                           order.getIdNo(),
                           order.getPhone() == null ? phoneInput.getText().toString().trim() : order.getPhone(),
                           order.getEmail() == null ? emailInput.getText().toString().trim() : order.getEmail(),
                           ""    
                        ).execute();
                    }
                    else
                    {
                        // The PIN must be exactly 6 characters after trim; "12345" or "1234567"
                        // are rejected with the length toast.
                        passwordStr = passwordButton.getText().toString().trim();
                        if (passwordStr == null || passwordStr.equals(""))
                        {
                            Toast.makeText(InfoMain.this, "\u5bc6\u7801\u4e0d\u80fd\u4e3a\u7a7a\uff01", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        else if (passwordStr.length() != 6)
                        {
                            Toast.makeText(InfoMain.this, "\u8bf7\u8f93\u5165\u957f\u5ea6\u4e3a6\u7684\u5bc6\u7801", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        else
                        {
                            // PinEncryptor.encrypt takes the PIN, the card number and
                            // ChinaPayConfig.pinKey; only its result, not passwordStr, is passed
                            // to the task.
                            new OrderPayTask(InfoMain.this,
                                             order.getCardType(),
                                             order.getCardNum(),
                                             PinEncryptor.encrypt(passwordStr, order.getCardNum(), ChinaPayConfig.pinKey),
                                             "",
                                             "",
                                             order.getName(),
                                             order.getIdType(),
                                             order.getIdNo(),
                                             order.getPhone() == null ? phoneInput.getText().toString().trim() : order.getPhone(),
                                             order.getEmail() == null ? emailInput.getText().toString().trim() : order.getEmail(),
                                             ""    
                            ).execute();
                        }
                    } 
                } else if (ChinaPayConfig.payType.equals("2")) {
                    // payType "2" runs no phone or email checks; the same card-type split follows,
                    // with empty phone and email arguments and order.getMoney() as the last one.
                    if (order.getCardType().equals("01"))
                    {
                        if (!validateExpiryAndCvn2())
                        {
                            return;
                        }
                        new OrderPayTask(
                           InfoMain.this,
                           order.getCardType(),
                           order.getCardNum(),
                           "",
                           expiryInput.getText().toString().trim(),
                           cvn2Button.getText().toString().trim(),
                           order.getName(),
                           order.getIdType(),
                           order.getIdNo(),
                           "",
                           "",
                           order.getMoney()
                        ).execute();
                    }
                    else
                    {
                        passwordStr = passwordButton.getText().toString().trim();
                        if (passwordStr == null || passwordStr.equals(""))
                        {
                            Toast.makeText(InfoMain.this, "\u5bc6\u7801\u4e0d\u80fd\u4e3a\u7a7a\uff01", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        else if (passwordStr.length() != 6)
                        {
                            Toast.makeText(InfoMain.this, "\u8bf7\u8f93\u5165\u957f\u5ea6\u4e3a6\u7684\u5bc6\u7801", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        else
                        {
                            new OrderPayTask(InfoMain.this,
                                             order.getCardType(),
                                             order.getCardNum(),
                                             PinEncryptor.encrypt(passwordStr, order.getCardNum(), ChinaPayConfig.pinKey),
                                             "",
                                             "",
                                             order.getName(),
                                             order.getIdType(),
                                             order.getIdNo(),
                                             "",
                                             "",
                                             order.getMoney()
                            ).execute();
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        else if (view.getId() == AppUtil.getConstantValue(AppUtil.resourceClassPrefix,"id", "img_xiala"))
        {
            // Toggles hideInfo and swaps the arrow drawable to match: collapsing shows
            // cpay_info_bot_down, expanding shows cpay_info_bot_up.
            if (this.hideInfo.isShown())
            {
                this.hideInfo.setVisibility(View.GONE);
                dropdownImage.setBackgroundResource(AppUtil.getConstantValue(AppUtil.resourceClassPrefix,"drawable", "cpay_info_bot_down"));
            }
            else
            {
                this.hideInfo.setVisibility(View.VISIBLE);
                dropdownImage.setBackgroundResource(AppUtil.getConstantValue(AppUtil.resourceClassPrefix,"drawable", "cpay_info_bot_up"));
            }
        }
        else if (view.getId() == AppUtil.getConstantValue(AppUtil.resourceClassPrefix,"id", "btn_help"))
        {
            //点击帮助按钮时的操作，跳转到帮助页面
            startActivity(new Intent(InfoMain.this, HelpMain.class));
        }
        else if (view.getId() == AppUtil.getConstantValue(AppUtil.resourceClassPrefix,"id", "et_password"))
        {
            // Opens the keypad for the 6-digit PIN, then scrolls the form down by the display
            // height; ScrollView.scrollTo clamps the offset, so this lands at the bottom of the
            // form.
            showKeyboard("et_password", "6\u4f4d\u94f6\u884c\u5361\u5bc6\u7801", 6);
            scrollView.scrollTo(0, this.getWindowManager().getDefaultDisplay().getHeight());
        }
        else if (view.getId() == AppUtil.getConstantValue(AppUtil.resourceClassPrefix,"id", "et_cvn2"))
        {
            // The CVN2 keypad gets 3 as its digit count, the same length validateExpiryAndCvn2
            // requires.
            showKeyboard("et_cvn2", "CVN2", 3);
        }
    }

    /**
     * Returns false after a toast for the first failing check: expiry must be non-empty, then the
     * CVN2 button text must be exactly 3 characters, e.g. "12" fails. The expiry's format and
     * length are not checked, so any non-empty text passes that step.
     */
    private boolean validateExpiryAndCvn2(){
        String expiryStr = this.expiryInput.getText().toString().trim();
        if (expiryStr == null || expiryStr.equals("")) {
            Toast.makeText(InfoMain.this, "\u6709\u6548\u671f\u4e0d\u80fd\u4e3a\u7a7a\uff01", Toast.LENGTH_SHORT).show();
            return false;
        } else if(expiryStr.length() > 0) {
            String cvn2Str = cvn2Button.getText().toString().trim();
            if(cvn2Str == null || cvn2Str.equals(""))
            {
                Toast.makeText(InfoMain.this, "CVN2\u4e0d\u80fd\u4e3a\u7a7a\uff01", Toast.LENGTH_SHORT).show();
                return false;
            }
            else if(cvn2Str.length() != 3)
            {
                Toast.makeText(InfoMain.this, "\u8bf7\u8f93\u5165\u6b63\u786e\u7684CVN2\uff01", Toast.LENGTH_SHORT).show();
                return false;
            }
        } else {
            Toast.makeText(InfoMain.this, "\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u6709\u6548\u671f\uff01", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * The back key always exits through AppUtil.showExitConfirm, with no payType condition, unlike the back
     * button.
     */
    public void onBackPressed()
    {
        AppUtil.showExitConfirm(InfoMain.this);
    }


    /**
     * inputType is an id name resolved twice, once to find the target view and once as the id
     * handed to AppUtil.showInputDialog; digit is the digit count (6 for the PIN, 3 for CVN2) and
     * title the dialog caption. ChinaPayGlobals.keyboardVisible is set before the dialog opens.
     */
    private void showKeyboard(String inputType, String title, int digit)
    {
        ChinaPayGlobals.keyboardVisible = true;

        //关闭软键盘
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // passwordButton's window token is used even for the CVN2 button; both buttons live in
        // this activity's window, so the same token serves for either.
        imm.hideSoftInputFromWindow(this.passwordButton.getWindowToken(), 0);
        //弹出自定义键盘
        AppUtil.showInputDialog(
            InfoMain.this,
            findViewById(AppUtil.getConstantValue(AppUtil.resourceClassPrefix,"id", inputType)),
            AppUtil.getConstantValue(AppUtil.resourceClassPrefix,"id", inputType),
            digit,
            title,
            AppUtil.getConstantValue(AppUtil.resourceClassPrefix,"style","cpay_MyDialog"),
            AppUtil.getConstantValue(AppUtil.resourceClassPrefix,"layout","chinapay_keyboard_dialog"));
    }

    /**
     * <p>Checks whether the String is a valid mobile phone number.
     *
     * <p>Valid format is "7-11 digits".
     *
     * <p>Null or blank phone numbers return false.
     *
     * @param str the String to validate
     * @return <code>true</code> if the string validates as a correct mobile number
     */
    public static boolean isValidPhone(String str) {
        if ((str == null) || (str.equals(""))) {
            return false;
        }

        // The pattern is compiled on each call; callers trim first, so outer spaces never reach
        // it, but inner spaces or signs make it fail.
        Pattern p = Pattern.compile("^\\d{7,11}$");
        Matcher m = p.matcher(str);

        return m.matches();
    }
}

/*
 * Routes Android widget events to overridable callbacks that receive the widget id. listen looks
 * up a view, picks a listener by the view's class and registers it. Each private listener stores
 * the id and this handler, and forwards events to afterTextChanged, radioGroupChanged,
 * checkBoxClicked or buttonClicked. Subclasses override only the callbacks they need, since the
 * defaults do nothing. All listeners created by one handler read its single ignoreEvent flag when
 * an event arrives, so setting it true before filling widgets from code and false afterwards keeps
 * those changes from reaching the callbacks.
 */
package alnevel.util.android;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;

/**
 * インターフェース操作時の処理を委譲するためのクラス.
 * 
 */
public abstract class UiEventHandler {

    //------------------------------------------------------------------------
    // 変数
    //------------------------------------------------------------------------
    /**
     * イベント処理を無視するか
     */
    private boolean ignoreEvent;

    /**
     * イベント処理を無視する状態か.
     */
    public final boolean isIgnoreEvent() {
        return ignoreEvent;
    }
    
    /**
     * イベント処理を無視する状態にする（初期化等、イベント処理が不要な場合に使用）. 
     */
    public final void setIgnoreEvent(boolean aIgnoreEvent) {
        // The flag is never reset automatically, so a missed reset to false leaves every listener
        // of this handler silenced.
        this.ignoreEvent = aIgnoreEvent;
    }
   
    /**
     * 指定Widgetをリスナーに登録する.
     * 
     * @param aActivity Activity
     * @param aId Widget Id  
     */
    public final void listen(Activity aActivity, int aId) {
        // findViewById returns null when no view has this id, and instanceof is false for null, so
        // such an id falls through every branch and registers nothing.
        View view = aActivity.findViewById(aId);
        // The order of the tests matters because CheckBox is a subclass of CompoundButton, which
        // extends Button. Testing Button first would give a check box a click listener instead of
        // a checked-change listener. Views matching none of the four types are ignored.
        if (view instanceof EditText) {
            listenTextChange(aActivity, aId);
        } else if (view instanceof RadioGroup) {
            listenRadioGroupChange(aActivity, aId);
        } else if (view instanceof CheckBox) {
            listenCheckBoxClick(aActivity, aId);
        } else if (view instanceof Button) {
            listenButtonClick(aActivity, aId);
        }
    }

    /**
     * 指定したWidgetのテキスト変更のリスナーを追加する.
     * 
     * @param aActivity Activity
     * @param aId Widget Id  
     */
    public final void listenTextChange(Activity aActivity, int aId) {
        // Each sub-method repeats the lookup and type check, so it can also be called directly
        // with any id without harm when the view has another type.
        View view = aActivity.findViewById(aId);
        if (view instanceof EditText) {
            EditText editText = (EditText) view;
            // addTextChangedListener appends rather than replaces, so registering the same
            // EditText twice makes afterTextChanged run twice per edit.
            editText.addTextChangedListener(new TextChangeWatcher(aId, this));
        }
    }

    /**
     * 指定したWidgetの状態変更のリスナーを追加する.
     * 
     * @param aActivity Activity
     * @param aId Widget Id  
     */
    public final void listenRadioGroupChange(Activity aActivity, int aId) {
        View view = aActivity.findViewById(aId);
        if (view instanceof RadioGroup) {
            RadioGroup radioGroup = (RadioGroup) view;
            // setOnCheckedChangeListener replaces any earlier listener on the group, so only the
            // last registration is active.
            radioGroup.setOnCheckedChangeListener(new RadioGroupCheckListener(aId, this));
        }
    }
    
    /**
     * 指定したWidgetの状態変更のリスナーを追加する.
     * 
     * @param aActivity Activity
     * @param aId Widget Id  
     */
    public final void listenCheckBoxClick(Activity aActivity, int aId) {
        View view = aActivity.findViewById(aId);
        if (view instanceof CheckBox) {
            CheckBox checkBox = (CheckBox) view;
            checkBox.setOnCheckedChangeListener(new CheckBoxCheckListener(aId, this));
        }
    }
    
    /**
     * 指定したWidgetのクリックのリスナーを追加する.
     * 
     * @param aActivity Activity
     * @param aId Widget Id  
     */
    public final void listenButtonClick(Activity aActivity, int aId) {
        View view = aActivity.findViewById(aId);
        if (view instanceof Button) {
            Button button = (Button) view;
            // setOnClickListener replaces the button's previous click listener, including one set
            // elsewhere in the Activity.
            button.setOnClickListener(new ButtonClickListner(aId, this));
        }
    }
    
   
    //------------------------------------------------------------------------
    //
    // テキストが編集された場合の動作.
    //
    //------------------------------------------------------------------------
    /**
     * テキストが編集された場合の動作.
     * 
     * @param aId Widget Id
     * @param aText テキストの中身
     */
    public void afterTextChanged(int aId, String aText) {
    }

    
    //------------------------------------------------------------------------
    //
    // ラジオボタンが編集された場合の動作.
    //
    //------------------------------------------------------------------------
    /**
     * ラジオボタンが編集された場合の動作.
     * 
     * @param aId Widget Id
     * @param aCheckedId 選択された項目
     */
    public void radioGroupChanged(int aId, int aCheckedId) {
    }

    //------------------------------------------------------------------------
    //
    // チェックボックスが編集された場合の動作.
    //
    //------------------------------------------------------------------------
    /**
     * チェックボックスが編集された場合の動作.
     * 
     * @param aId Widget Id
     * @param aChecked 選択されたか
     */
    public void checkBoxClicked(int aId, boolean aChecked) {
    }
    
    //------------------------------------------------------------------------
    //
    // ボタンがクリックされた場合の動作.
    //
    //------------------------------------------------------------------------
    /**
     * ボタンがクリックされた場合の動作.
     * 
     * @param aId Widget Id
     */
    public void buttonClicked(int aId) {
    }
    
    //------------------------------------------------------------------------
    //
    // テキスト編集リスナー用クラス.
    //
    //------------------------------------------------------------------------
    private class TextChangeWatcher implements TextWatcher {
        /**
         * widgetId lets one handler tell apart events from many widgets that share the same
         * callback.
         */
        private int widgetId;
        private UiEventHandler parent;
        
        public TextChangeWatcher(int aId, UiEventHandler aListner) {
            widgetId = aId;
            parent = aListner;
        }

        @Override
        public void afterTextChanged(Editable aS) {
            // ignoreEvent belongs to the enclosing handler and is read at event time, so toggling
            // it also affects listeners registered earlier.
            if (!ignoreEvent) {
            // toString copies the complete text after the edit, not only the changed range, so the
            // callback always sees the full current value.
            parent.afterTextChanged(widgetId, aS.toString());
            }
        }

        /**
         * Only the final text is forwarded; the intermediate notifications are deliberately empty.
         */
        @Override
        public void beforeTextChanged(CharSequence aS, int aStart, int aCount, int aAfter) {
            // 何もしない
        }

        @Override
        public void onTextChanged(CharSequence aS, int aStart, int aBefore, int aCount) {
            // 何もしない

        }
    }

    //------------------------------------------------------------------------
    //
    // ラジオ選択リスナー用クラス.
    //
    //------------------------------------------------------------------------
    private class RadioGroupCheckListener implements RadioGroup.OnCheckedChangeListener {

        private int widgetId;
        private UiEventHandler parent;

        public RadioGroupCheckListener(int aId, UiEventHandler aListner) {
            widgetId = aId;
            parent = aListner;
        }

        @Override
        public void onCheckedChanged(RadioGroup aGroup, int aCheckedId) {
            if (!ignoreEvent) {
            // aCheckedId is the id of the checked radio button; Android passes -1 when the group's
            // selection is cleared, so overrides must handle that value.
            parent.radioGroupChanged(widgetId, aCheckedId);
            }
        }
    }
    
    //------------------------------------------------------------------------
    //
    // チェックボックス選択リスナー用クラス.
    //
    //------------------------------------------------------------------------
    private class CheckBoxCheckListener implements CompoundButton.OnCheckedChangeListener {

        private int widgetId;
        private UiEventHandler parent;

        public CheckBoxCheckListener(int aId, UiEventHandler aListner) {
            widgetId = aId;
            parent = aListner;
        }

        @Override
        public void onCheckedChanged(CompoundButton aButtonView, boolean aIsChecked) {
            if (!ignoreEvent) {
            // CompoundButton also reports changes made by setChecked from code, so despite the
            // callback name this fires without a click unless ignoreEvent is set.
            parent.checkBoxClicked(widgetId, aIsChecked);
            }
        }
    }
    
    //------------------------------------------------------------------------
    //
    // クリックリスナー用クラス.
    //
    //------------------------------------------------------------------------
    private class ButtonClickListner implements View.OnClickListener {

        private int widgetId;
        private UiEventHandler parent;

        public ButtonClickListner(int aId, UiEventHandler aListner) {
            widgetId = aId;
            parent = aListner;
        }

        @Override
        public void onClick(View aView) {
            if (!ignoreEvent) {
            // The View argument is dropped; the stored id identifies the button instead.
            parent.buttonClicked(widgetId);
            }
        }
    }
}

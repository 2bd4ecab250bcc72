/*
 * Builds an input form whose fields depend on the mode string, shows it in place of the game
 * canvas, and routes its OK and Back commands to a FormListener. Each known mode appends its text
 * fields, shows the form and wires an action object that holds those fields. Any other mode,
 * including null, gets no listener unless setListener is called. commandAction first puts the
 * canvas back on screen and then calls confirm or cancel, so a listener that rejects input must
 * show the form again itself. setImageChoices adds pictures whose captions are appended to a text
 * field when picked.
 */
package unnamed;

import game.MainMIDlet;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;

public final class LoginForm extends Form implements CommandListener, ItemCommandListener {
   private FormListener listener;
   public static final Command okCommand = new Command("确定", 4, 1);
   private final Command backCommand = new Command("返回", 2, 1);
   private static Command selectCommand = new Command("选择", 8, 1);
   public String mode;
   ImageItem[] imageItems;
   private String[] imageCaptions;
   private TextField inputField;
   /**
    * This is set only after setImageChoices succeeds. It guards the item commandAction, so that
    * method never reads the arrays before they exist.
    */
   private boolean imagesReady;
   /** The form on the display (or about to be), null while the canvas is. */
   static LoginForm shown;

   public LoginForm(String title) {
      this((String)null, title);
   }

   public LoginForm(String mode, String title) {
      super(title);
      new Hashtable();
      this.imagesReady = false;
      this.mode = mode;
      LoginForm form = this;
      MainCanvas canvas = MainMIDlet.canvas;
      if("stRstU".equals(form.mode)) {
         String accountLabel;
         // Channel ids starting with 027 get an account label with extra trailing text, and
         // further down they also get the phone field.
         if(MainMIDlet.channelId.startsWith("027")) {
            accountLabel = "输入账号（推荐使用QQ号与手机号码，账号长度为1-20位的数字、英文组合）,   TY#";
         } else if(!MainMIDlet.isPhoneRegistration()) {
            accountLabel = "输入账号（推荐使用QQ号与手机号码，账号长度为1-20位的数字、英文组合）";
         } else {
            accountLabel = "帐号(只能为字母、数字,长度6～16位,不能有空格),";
         }

         String passwordLabel = "密码(6～12位)";
         String secondPasswordLabel = "二级密码6～12位，身份确认时使用，注册后不可修改";
         TextField accountField = new TextField(accountLabel, (String)null, 20, 0);
         TextField passwordField = new TextField(passwordLabel, (String)null, 12, 65536);
         ((Form)form).append(accountField);
         ((Form)form).append(passwordField);
         // This is a one-slot array, so the listener receives a reference even when no
         // second-password field is made. Under phone registration slot 0 stays null, and
         // RegisterAction reads it only when phone registration is off.
         TextField[] secondPasswordFields = new TextField[1];
         if(!MainMIDlet.isPhoneRegistration()) {
            secondPasswordFields[0] = new TextField(secondPasswordLabel, (String)null, 12, 65536);
            ((Form)form).append(secondPasswordFields[0]);
         }

         // Constraint 2 is TextField.NUMERIC. The field is always created and passed on, but it is
         // appended only for phone registration or 027 channels, so its contents stay empty
         // otherwise.
         TextField phoneField = new TextField("手机号码", (String)null, 16, 2);
         if(MainMIDlet.isPhoneRegistration() || MainMIDlet.channelId.startsWith("027")) {
            ((Form)form).append(phoneField);
         }

         form.showScreen(true);
         form.listener = new RegisterAction(form, accountField, canvas, passwordField, secondPasswordFields, phoneField);
      } else if("stRstP".equals(form.mode)) {
         TextField nameField = new TextField("角色名:", (String)null, 6, 0);
         ((Form)form).append(nameField);
         form.showScreen(true);
         form.listener = new RoleCreateAction(form, nameField, canvas);
      } else if("sChange".equals(form.mode)) {
         TextField amountField = new TextField("转换数目", (String)null, 3, 2);
         ((Form)form).append(amountField);
         ((Form)form).append("将飞趣宝1比1转化为可流通的金条（金条也可购买飞趣宝道具）。");
         form.showScreen(true);
         form.listener = new GoldConvertAction(form, amountField, canvas);
      } else if("cGm".equals(form.mode)) {
         TextField contentField = new TextField("内容:", "", 60, 0);
         ((Form)form).append(contentField);
         ((Form)form).append("请将您的问题和对游戏的建议填写在上面的文本框内（最多发送60个字！）然后点击“确定”，我们会以邮件的形式回复您，谢谢您的支持！");
         form.showScreen(true);
         form.listener = new ChatSendAction(form, contentField, canvas);
      }

      ((Displayable)this).addCommand(okCommand);
      ((Displayable)this).addCommand(this.backCommand);
      ((Displayable)this).setCommandListener(this);
   }

   public final void setListener(FormListener listener) {
      this.listener = listener;
   }

   /**
    * The form is recorded in shown before the switch, so other code can tell whether a form or the
    * canvas is current. Passing false always returns to MainMIDlet.canvas, not to the previous
    * screen. The two yields give the display thread a chance to run, and any exception is printed
    * and swallowed.
    */
   public final void showScreen(boolean show) {
      try {
         if(show) {
            shown = this;
            Display.getDisplay(MainMIDlet.instance).setCurrent(this);
         } else {
            shown = null;
            Display.getDisplay(MainMIDlet.instance).setCurrent(MainMIDlet.canvas);
         }

         Thread.yield();
         Thread.yield();
      } catch (java.lang.Exception e) {
         e.printStackTrace();
      }
   }

   public final void setVisible(boolean show) {
      this.showScreen(show);
   }

   public final void commandAction(Command command, Displayable displayable) {
      try {
         // This matches the form's own OK command or any command of OK type (4), so OK-type
         // commands added elsewhere also confirm.
         if(command == okCommand || command.getCommandType() == 4) {
            // The form is hidden before confirm runs. A listener that finds bad input calls
            // showScreen(true) to bring the form back, as RegisterAction does.
            this.showScreen(false);
            if(this.listener == null) {
               return;
            }

            this.listener.confirm();
            return;
         }

         // Only Back-type (2) commands get past this check, and other commands are ignored.
         // Exceptions thrown by listeners are swallowed below.
         if(command != this.backCommand && command.getCommandType() != 2) {
            return;
         }

         this.showScreen(false);
         if(this.listener != null) {
            this.listener.cancel();
            return;
         }
      } catch (java.lang.Exception e) {
      }

   }

   public final void removeCommands() {
      ((Displayable)this).removeCommand(okCommand);
      ((Displayable)this).removeCommand(this.backCommand);
   }

   /**
    * Does nothing when either array is null or their lengths differ. Each image becomes a
    * button-style ImageItem whose default command is selectCommand, so activating the item calls
    * commandAction(Command, Item). Calling this again replaces the arrays but leaves the earlier
    * items on the form.
    */
   public final void setImageChoices(TextField field, Image[] images, String[] captions) {
      if(images != null && captions != null) {
         if(images.length != captions.length) {
            return;
         }

         this.imageCaptions = captions;
         this.imageItems = new ImageItem[images.length];

         for(int index = 0; index < images.length; ++index) {
            this.imageItems[index] = new ImageItem("", images[index], 0, captions[index], 2);
            ((Item)this.imageItems[index]).setItemCommandListener(this);
            ((Item)this.imageItems[index]).setDefaultCommand(selectCommand);
            ((Form)this).append(this.imageItems[index]);
         }

         this.inputField = field;
         this.imagesReady = true;
      }
   }

   public final void commandAction(Command command, Item item) {
      if(this.imagesReady) {
         Item selected = item;
         LoginForm form = this;

         for(int index = 0; index < form.imageItems.length; ++index) {
            // A caption is appended only if the result still fits. With 5 characters in the field,
            // a 2-character caption and a maximum of 6, the total of 7 exceeds 6 and the pick is
            // ignored.
            if(form.imageItems[index].equals(selected) && form.inputField.size() + form.imageCaptions[index].length() <= form.inputField.getMaxSize()) {
               if(form.inputField.getString() == null) {
                  form.inputField.setString(form.imageCaptions[index]);
               } else {
                  form.inputField.setString(form.inputField.getString() + form.imageCaptions[index]);
               }
            }
         }
      }

   }

   /*
    * The other names the callers use.
    */
   public final void setConfirmable(boolean show) { this.showScreen(show); }
   public final void setActive(boolean show) { this.showScreen(show); }
}

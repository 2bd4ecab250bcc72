/*
 * Validates the registration form on confirm and sends one registration request over the game's
 * WAP connection. LoginForm hides the form before calling confirm. So each failed check, and any
 * exception while building or sending the request, shows the form again along with a message.
 */
package unnamed;

import game.MainMIDlet;

import javax.microedition.lcdui.TextField;

final class RegisterAction implements FormListener {
   private final TextField accountField;
   private final MainCanvas game;
   private final TextField passwordField;
   private final TextField[] secondPasswordFields;
   private final TextField phoneField;
   private final LoginForm form;

   RegisterAction(LoginForm form, TextField accountField, MainCanvas game, TextField passwordField, TextField[] secondPasswordFields, TextField phoneField) {
      this.form = form;
      this.accountField = accountField;
      this.game = game;
      this.passwordField = passwordField;
      this.secondPasswordFields = secondPasswordFields;
      this.phoneField = phoneField;
   }

   public final void confirm() {
      if(this.accountField.getString() == null || this.accountField.getString().equals("")) {
         this.form.showScreen(true);
         this.game.showMessage("帐号不能为空");
      } else if(!MainCanvas.isValidAccount(this.accountField.getString())) {
         this.form.showScreen(true);
         this.game.showMessage("帐号不合法");
      } else if(this.passwordField.getString().equals("")) {
         this.form.showScreen(true);
         this.game.showMessage("密码不能为空");
      } else if(!MainMIDlet.isPhoneRegistration() && this.secondPasswordFields[0].getString().equals("")) {
         this.form.showScreen(true);
         this.game.showMessage("二级密码不能为空");
      } else if((MainMIDlet.isPhoneRegistration() || MainMIDlet.channelId.startsWith("027")) && (this.phoneField.getString() == null || this.phoneField.getString().equals(""))) {
         this.form.showScreen(true);
         this.game.showMessage("请输入手机号码");
      } else {
         String account = this.accountField.getString();
         String password = this.passwordField.getString();

         try {
            DataBuffer buffer = new DataBuffer();
            // Every field is written as a UTF string in a fixed order. The order is: current
            // account and password, new account and password, second password, phone, client info,
            // channel id and version.
            buffer.output.writeUTF(MainCanvas.userAccount);
            buffer.output.writeUTF(MainCanvas.userPassword);
            buffer.output.writeUTF(account);
            buffer.output.writeUTF(password);
            if(!MainMIDlet.isPhoneRegistration()) {
               buffer.output.writeUTF(this.secondPasswordFields[0].getString());
            } else {
               // Under phone registration the password is sent again in the second-password slot.
               buffer.output.writeUTF(this.passwordField.getString());
            }

            buffer.output.writeUTF(this.phoneField.getString() == null?"":this.phoneField.getString());
            buffer.output.writeUTF(MainMIDlet.getClientInfo());
            buffer.output.writeUTF(MainMIDlet.channelId);
            buffer.output.writeUTF("1.6.9");
            Command2 request;
            (request = new Command2((byte)1, (byte)22, this.game.player.id, 0, buffer)).listener = GuildScreen.getInstance();
            request.setArgs(new Object[]{this.accountField.getString(), this.passwordField.getString()});
            ((GameFrameCanvas)this.game).wapConnection.send(request);
         } catch (java.lang.Exception e) {
            this.form.showScreen(true);
            this.game.showMessage("注册失败，请重试");
         }
      }
   }

   /**
    * Back needs no action here, because LoginForm has already returned to the canvas.
    */
   public final void cancel() {
   }
}

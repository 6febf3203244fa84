/*
 * Runs an in-game shop that sells items by premium SMS. An open method picks the item index
 * (sYellow) and a display mode. update() then drives a small state machine each frame: it shows
 * the dialog for the current mode, sends the billing message after a short wait, counts successful
 * sends per item and grants the reward once enough have gone. paint() draws the text rows for the
 * mode, and loadCmd reads the bundled config that seeds the billing fields. All state lives in
 * static fields shared by every method, so only one purchase can be in progress at a time.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class PurchaseScreen {
  // send state: -1 sending, -2 succeeded, -3 failed
  private static int delay;
  /**
   * Display state: 1 item list, 2 list entry detail, 3 offer detail, 4 sending or result, 5
   * notice, 8 finished after the last message, 9 more messages still owed.
   */
  private static int mode;
  private static Sprite target;
  /**
   * Current item index; it selects the text, the SMS item code, the reward and the slot in
   * failCounters, while 19 to 22 are notice codes.
   */
  private static int sYellow = -1;

  /**
   * Rows handed to GameCanvas.getShortRow by paint, picked by position.
   */
  private static int[] sIconIds =new int[]{
    30, 38, 32, 16, 33, 34, 35, 36, 37
  };

  // yuan per message; also divides the message count of an item
  private static int msgCount =2;
  /**
   * Successful sends per item index, clamped at limit(); it goes back to 0 once the item is
   * granted.
   */
  public static byte[] failCounters = {
    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    0, 0, 0, 0
  };

  /**
   * Provider texts and the SMS body (financeCode) shown and sent for the purchase; initSmsInfo
   * assigns them before each send.
   */
  private static String service_num;
  private static String provider_msg;
  private static String service_msg;
  private static String financeCode;
  /**
   * Counts update() calls since startSend; the send waits until it passes 1.
   */
  private static int waitTicks =0;
  private static String message;
  public static boolean active =false;
  /**
   * One-shot flag: update() builds a dialog only while it is set and clears it at once, so every
   * state change that needs new text sets it again.
   */
  private static boolean hasPendingDialog = true;
  /**
   * Chooses how the screen closes when an item is declined or finished: through cancel or cancel3
   * rather than back to the list.
   */
  private static boolean waiteDelete =false;
  /**
   * Weapon granted by the offer, as type times 1000 plus index; weaponInfo sets it.
   */
  private static int sItemX;
  /**
   * Socket item for the granted weapon, or -1 for an empty socket.
   */
  private static int sItemY;
  /**
   * Scenes set by changePage5 for item 4: the first after success, the second after declining.
   */
  private static int sceneOnSuccess;
  private static int sceneOnCancel;
  /**
   * Beast slot passed to openBeast, used as the row of Beast.slotState at grant time.
   */
  private static int item_index =-1;
  private static int retCode =0;
  private static String placeCode;
  public static boolean purchaseFlag =false;
  /**
   * Read first from /config.hy and inserted into every SMS body.
   */
  private static String log5_mid;

  // sends s as an SMS to placeCode; true only if it went
  private static synchronized boolean sendSms(String s) {
    MessageConnection c = null;
    try {
      // initSmsInfo sets placeCode on each startSend. The connection is closed in finally whether
      // or not the send worked. Any Throwable, including a failed open, returns false, which
      // update() turns into the failure state -3.
      c = (MessageConnection) Connector.open("sms://" + placeCode);
      TextMessage m = (TextMessage) c.newMessage(MessageConnection.TEXT_MESSAGE);
      m.setPayloadText(s);
      c.send(m);
      return true;
    } catch (Throwable e) {
      return false;
    } finally {
      try { if (c != null) c.close(); } catch (Throwable e) { }
    }
  }

  public static void open(){
    // Shows the item list in mode 1 with the first entry selected. Music stops here, and every
    // close path restores the volume.
    hasPendingDialog = true;
    active = true;
    sYellow = 0;
    mode = 1;
    GameCanvas.clearKeys();
    GameCanvas.stopMusic();
  }

  public static void changePage5(int successScene, int cancelScene)
  {
    // Item 4 is offered directly in detail mode 3. Mode 8 switches to successScene after the final
    // message, and cancel6 switches to cancelScene when the offer is declined.
    sceneOnSuccess = successScene;
    sceneOnCancel = cancelScene;

    hasPendingDialog = true;
    active = true;
    sYellow = 4;
    mode = 3;
    GameCanvas.clearKeys();
    GameCanvas.stopMusic();
  }

  public static void openItemType(int i){
    hasPendingDialog = true;
    active = true;
    sYellow = i;
    mode = 3;
    GameCanvas.clearKeys();
    // For items 0, 3, 17 and 18 waiteDelete is set, so declining closes the whole screen through
    // cancel instead of returning to the list. Finishing item 3 closes through cancel3, and item 0
    // through cancel.
    switch (sYellow)
    {
    case 0:
    case 17:
    case 18:
    case 3:
      waiteDelete = true;
      break;
    }
    GameCanvas.stopMusic();
  }

  public static void openWeaponOffer(Sprite s,int weaponIndex)
  {
    // Weapons 0, 1 and 2 map to items 10, 11 and 12; any other index leaves sYellow as it was. The
    // sprite is kept so that the grant in update() can clear its reward.
    if (weaponIndex == 0)
    {
      sYellow = 10;
    }
    else if (weaponIndex == 1)
    {
      sYellow = 11;
    }
    else if (weaponIndex == 2)
    {
      sYellow = 12;
    }
    target = s;

    hasPendingDialog = true;
    active = true;
    waiteDelete = true;
    mode = 3;
    GameCanvas.clearKeys();
    GameCanvas.stopMusic();
  }

  private static void exit()
  {
    // Returns to the main menu tab. Used for the beast items 6 to 8, both when declined and after
    // success.
    active = false;
    MainMenuCanvas.menuActive = false;
    MainMenuCanvas.subState = 0;
    GameCanvas.messageDone = true;
    MainMenuCanvas.getInstance().openTab();
    GameCanvas.setVolume(GameCanvas.volume);
  }

  public static void openBeast(int i) {
    hasPendingDialog = true;
    active = true;
    // Slots 1 to 3 become items 6 to 8, and other values keep the previous sYellow. The slot is
    // remembered because the grant changes Beast.slotState for it.
    item_index = i;
    if (i == 1)
      sYellow = 6;
    else if (i == 2)
      sYellow = 7;
    else if (i == 3) {
      sYellow = 8;
    }
    mode = 3;
    GameCanvas.clearKeys();
    GameCanvas.stopMusic();
  }

  private static void cancel() {
    waiteDelete = false;
    hasPendingDialog = false;
    active = false;
    GameCanvas.messageDone = true;
    ((MainMenuCanvas) GameCanvas.getInstance().scene).cancel();
    GameCanvas.setVolume(GameCanvas.volume);
  }
  public static void cancelList(){
	  cancel();
  }

  private static void cancel3(){
    waiteDelete = false;
    hasPendingDialog = false;
    active = false;
    GameCanvas.messageDone = true;
    ((MainMenuCanvas) GameCanvas.getInstance().scene).pendingPreview = true;
    ((MainMenuCanvas) GameCanvas.getInstance().scene).closeDialog();
    GameCanvas.setVolume(GameCanvas.volume);
  }

  private static void cancel5()
  {
    hasPendingDialog = false;
    active = false;
    // Declining the revive item 5 does not return to a menu; it flags a restart instead.
    GameCanvas.needRestart = true;
    GameCanvas.clearKeys();
    GameCanvas.setVolume(GameCanvas.volume);
  }

  private static void cancel6()
  {
    active = false;
    // Declining item 4 switches to the cancelScene stored by changePage5.
    GameCanvas.switchScene(0, sceneOnCancel);
    GameCanvas.setVolume(GameCanvas.volume);
    DialogBox.close();
    GameCanvas.clearKeys();
  }

  private static String[] str = new String[]{
    "1万银两", "轩辕套装", "双倍经验", "超级强化石大礼包"
  };

  // number of messages needed for an item
  private static byte limit(int i)
  {
    byte result;

    // Each item costs a fixed numerator, 4 for items 4 and 12 and 2 for the rest, divided by
    // msgCount. With msgCount 2, item 4 needs 2 messages and item 0 needs 1; with msgCount 1 they
    // need 4 and 2. Integer division gives 0 when msgCount exceeds the numerator, for example
    // msgCount 3 for item 0.
    switch (i) {
    case 0:
    case 2:
    case 3:
    case 5:
      result = (byte) (2 / msgCount);
      break;

    case 4:
    case 12:
      result = (byte) (4 / msgCount);
      break;

    default:
      result = (byte) (2 / msgCount);
      break;
    }

    return result;
  }

  public static void paint(Graphics g)
  {
    Painter.clearScreen(g);
    GameCanvas.engine.drawWindow(g, 2, 0, 0, 240, 320, 2653542);
    GameCanvas.engine.drawLayers(g);
    // Each mode draws one or two rows from sIconIds, anchored with 36 (Graphics.BOTTOM|LEFT) and
    // 40 (Graphics.BOTTOM|RIGHT).
    switch (mode)
    {
    case 1:
      drawFrame(g, sIconIds[0], 36);
      drawFrame(g, sIconIds[2], 40);
      break;

    case 2:
      drawFrame(g, sIconIds[1], 36);
      drawFrame(g, sIconIds[2], 40);
      break;

    case 3:
      drawFrame(g, sIconIds[1], 36);
      drawFrame(g, sIconIds[2], 40);
      break;

    case 4:
      // While a send is pending (delay -1), mode 4 draws no row. Failure draws two rows and
      // success draws one.
      if (delay == -3) {
        drawFrame(g, sIconIds[6], 36);
        drawFrame(g, sIconIds[3], 40);
      }
      else if (delay == -2) {
        drawFrame(g, sIconIds[2], 40);
      }
      break;

    case 5:
      drawFrame(g, sIconIds[2], 40);
      break;

    case 6:
      drawFrame(g, sIconIds[7], 36);
      drawFrame(g, sIconIds[2], 40);
      break;

    case 7:
      drawFrame(g, sIconIds[7], 36);
      drawFrame(g, sIconIds[8], 40);
      break;

    case 8:
      drawFrame(g, sIconIds[2], 40);
      break;

    case 9:
      drawFrame(g, sIconIds[1], 36);
      drawFrame(g, sIconIds[2], 40);
      break;

    }

  }

  /**
   * Each call runs three phases in order: show the dialog for the mode if one is pending, advance
   * a pending send, then handle keys. Because the send phase comes before key handling, a
   * successful send moves mode 4 on to 9 or 8 within the same call.
   */
  public static void update()
  {

    if (mode == 1)
    {
      if (hasPendingDialog)
      {
        hasPendingDialog = false;
        DialogBox.showOptions("<道具商店>", str, sYellow, 0);
      }
    }
    else if (mode == 2 || mode == 5) {
      if (hasPendingDialog)
      {
        hasPendingDialog = false;
        // Modes 2 and 5 share itemDescription, which gives only the warning for the notice codes
        // set by openShopItem.
        DialogBox.show(itemDescription(), 220, 300, 0, true);
      }
    }
    else if (mode == 3)
    {
      if (hasPendingDialog) {
        hasPendingDialog = false;
        DialogBox.show(itemDescription(), 220, 300, 0, true);
      }
    }
    else if ((mode == 4 || mode == 8) &&
      hasPendingDialog) {
      hasPendingDialog = false;

      // Mode 8 reuses this builder, so after the last message its dialog shows the success text
      // built while delay is -2.
      message = "";
      String s = "`c9de32e";
      switch (delay)
      {
      case -1:
        message = new StringBuffer().append(s).append("`sH发送中...`d").toString();
        message = new StringBuffer().append(message).append("\n").toString();
        message = new StringBuffer().append(message).append("\n`sH请稍候!`d").toString();
        message = new StringBuffer().append(message).append("\n").toString();
        break;

      case -2:
        message = new StringBuffer().append(s).append("`sH操作成功`d").toString();
        message = new StringBuffer().append(message).append("\n").toString();
        message = new StringBuffer().append(message).append("\n`cff0000`sH请注意存档!`d").toString();
        message = new StringBuffer().append(message).append("\n").toString();
        break;

      case -3:
        message = new StringBuffer().append(s).append("`sH操作失败`d").toString();
        message = new StringBuffer().append(message).append("\n").toString();
        break;
      }

      DialogBox.show(message, 220, 300, 0, false);
    }
    else if (mode == 9 && hasPendingDialog) {
      hasPendingDialog = false;
      // Mode 9 appears between the messages of a multi-message item. For example, item 4 with
      // msgCount 2 after one send shows 1 sent and 1 still needed.
      byte total = limit(sYellow);
      byte sent = failCounters[sYellow];
      message = "";
      StringBuffer buffer = new StringBuffer().append("`c9de32e").append("`sH");
      String s = "`c9de32e";
      switch (sYellow)
      {
      case 0:
        message = new StringBuffer().append("").append(s).append("`sH立即获得1万两\n`d").toString();
        break;

      case 1:
        message = new StringBuffer().append("").append(s).append("`sH轩辕套装,\n`sH独一无二的极品装备`d").toString();
        break;

      case 2:
        message = new StringBuffer().append("").append(s).append("`sH获得双倍经验附赠双倍金钱\n`sH快速升级，快速致富\n`sH(购买金钱也会变成双倍哟!)`d").toString();
        break;

      case 3:
        message = new StringBuffer().append("").append(s).append("`sH获得3颗超级强化石\n`sH100%强化成功率装备的福音!`d").toString();
        break;

      case 4:
        message = new StringBuffer().append("").append(s).append("`sH是否愿意和女孩携手展开奇幻冒险，\n`sH结识神兽，收集神器，\n`sH斩妖除魔，\n`sH(开启所有关卡)`d").append("`d").toString();
        break;

      case 5:
        message = new StringBuffer().append("").append(s).append("`sH立即原地复活,并连升5级").append("`d").toString();
        break;

      case 6:
        message = new StringBuffer().append("").append(s).append("`sH激活寒冰兽，让拥有勇敢品质的神兽助你一臂之力！`d").toString();
        break;

      case 7:
        message = new StringBuffer().append("").append(s).append("`sH激活烈焰兽，让拥有智慧品质的神兽助你一臂之力！`d").toString();
        break;

      case 8:
        message = new StringBuffer().append("").append(s).append("`sH激活弑神狮，让拥有正义品质的神兽助你一臂之力！`d").toString();
        break;

      case 10:
      case 11:
      case 12:
        message = new StringBuffer().append("").append(weaponInfo(sYellow)).toString();
        break;

      case 17:
        message = new StringBuffer().append("").append(s).append("`sH开启功能后,强大宝石任你镶嵌！`d").toString();
        break;

      case 18:
        message = new StringBuffer().append("").append(s).append("`sH商店内所有物品一律三折\n`sH三折卡实惠多多!`d").toString();
        break;

      case 19:
        message = new StringBuffer().append("`cff0000").append("`sH背包空间不足`d").toString();
        message = new StringBuffer().append(message).append("\n").toString();
        message = new StringBuffer().append(message).append("\n`sH请空出2个以上足够的空间!`d").toString();
        message = new StringBuffer().append(message).append("\n").toString();
        break;

      case 20:
        message = new StringBuffer().append("`cff0000").append("`sH背包空间不足`d").toString();
        message = new StringBuffer().append(message).append("\n").toString();
        message = new StringBuffer().append(message).append("\n`sH请空出3个以上足够的空间!`d").toString();
        message = new StringBuffer().append(message).append("\n").toString();
        break;

      case 21:
        message = new StringBuffer().append("`cff0000").append("`sH已开启`d").toString();
        message = new StringBuffer().append(message).append("\n").toString();
        break;

      case 22:
        message = new StringBuffer().append("`cff0000").append("`sH您等级已达到上限`d").toString();
        message = new StringBuffer().append(message).append("\n").toString();
        break;
      }
      // The item text is wrapped in the prefix held in buffer and closed with `d before the counts
      // are appended.
      message = buffer.append(message).append("`d").toString();
      message = new StringBuffer().append(message).append("\n你已成功发送").append(sent).append("条").toString();
      message = new StringBuffer().append(message).append("还需发送").append(total - sent).append("条").toString();
      message = new StringBuffer().append(message).append("您将选择使用由").append(provider_msg).append("提供的").append(service_msg).append("业务，信息费").append(msgCount).append("元/条(不含通信费)，继续点播开始享受服务，返回则不扣费。客服电话：").append(service_num).toString();
      DialogBox.show(message, 220, 300, 0, false);
    }

    // The message goes out on the third call after startSend. waitTicks is 0 and then 1 on the
    // first two calls, and only at 2 does the test pass.
    if (delay == -1) {
      // the result is taken after a short wait
      if (waitTicks > 1)
      {
        String code = financeCode;
        // Setting the flag lets the next dialog pass show the result, whichever way the send went.
        hasPendingDialog = true;
        retCode = 0;
        if (sendSms(code)) {
          // Counting is clamped at limit(), so the count can never exceed the number of messages
          // the item requires.
          failCounters[sYellow]++;
          if (failCounters[sYellow] >= limit(sYellow))
            failCounters[sYellow] = limit(sYellow);
          delay = -2;
          // For item 4 the record is saved after every successful message, and playerLevel is
          // cleared once the last message has gone.
          if (sYellow == 4)
          {
            if (failCounters[sYellow] >= limit(sYellow)) {
              GameCanvas.playerLevel =0;
            }

            GameCanvas.saveRecord("SMS_HYTX_XUNYUAN");
          }

        } else {
          delay = -3;
        }
      }
      waitTicks++;
    }

    switch (mode)
    {
    case 1:
      break;

    case 2:
      // The first key tested starts the send, and the second returns to the list with the dialog
      // rebuilt.
      if (GameCanvas.isKeyFired(131072))
      {
        startSend();
      } else if (GameCanvas.isKeyFired(262144))
      {
        hasPendingDialog = true;
        mode = 1;
        GameCanvas.clearKeys();

      }
      break;

    case 3:
    case 9:
      if (GameCanvas.isKeyFired(131072))
      {

        startSend();
      }
      else if (GameCanvas.isKeyFired(262144))
      {
        // Declining routes by item: 4 and 5 have their own exits and beasts return to the main
        // menu. waiteDelete items and weapons close through cancel, and anything else goes back to
        // the list.
        if (sYellow == 4)
        {
          cancel6();
        }
        else if (sYellow == 5)
        {
          cancel5();
        }
        else {
          if ((sYellow == 6) || (sYellow == 8) || (sYellow == 7))
          {
            exit();
            break;
          }
          if (waiteDelete)
          {
            cancel();
          }
          else if (isWeaponItem(sYellow))
          {
            cancel();
          }
          else
          {
            hasPendingDialog = true;
            mode = 1;
            GameCanvas.clearKeys();
          }
        }

      }
      break;

    case 4:
      // After a failure the first key retries the same send, and the second declines exactly as in
      // mode 3.
      if (delay == -3) {
        if (GameCanvas.isKeyFired(131072))
        {
          startSend();
        } else if (GameCanvas.isKeyFired(262144))
        {
          if (sYellow == 4)
          {
            cancel6();
          }
          else if (sYellow == 5)
          {
            cancel5();
          }
          else if ((sYellow == 6) || (sYellow == 8) || (sYellow == 7))
          {
            exit();
          }
          else if (waiteDelete)
          {
            cancel();
          }
          else if (isWeaponItem(sYellow))
          {
            cancel();
          }
          else
          {
            hasPendingDialog = true;
            mode = 1;
            GameCanvas.clearKeys();
          }
        }
      }
      else if (delay != -1)
      {
        // This branch runs in the same call as a successful send. If messages are still owed, the
        // offer is shown again in mode 9. Otherwise the counter goes back to 0, so the item can be
        // bought again, and the reward is granted before mode 8 shows the success text.
        if (failCounters[sYellow] < limit(sYellow)) {
          hasPendingDialog = true;
          mode = 9;
          GameCanvas.clearKeys();
        }
        else {
          failCounters[sYellow] = 0;
          hasPendingDialog = true;
          mode = 8;
          GameCanvas.clearKeys();

          switch (sYellow)
          {
          case 2:
            // Item 2 sets both values to 2, and openShopItem refuses item 2 with notice 21 once
            // either of them is above 1.
            GameCanvas.playerGold = 2;
            GameCanvas.playerCoin = 2;
            break;

          case 0:
            GameCanvas.player.addGold(10000);
            break;

          case 5:
            // The level gain is capped at 99; for example, 96 becomes 101 and then 99. Stats,
            // equipment and exp are recomputed afterwards for the new level.
            GameCanvas.player.level += 5;
            if (GameCanvas.player.level >= 99) {
              GameCanvas.player.level = 99;
            }
            GameCanvas.player.applyLevelStats();
            GameCanvas.player.applyEquipment();
            GameCanvas.player.exp = GameCanvas.player.getExpForLevel(GameCanvas.player.level);
            break;

          case 3:
            // Bag space is checked again at grant time, and the three items are added only if
            // compactBag reports at least 3, the same bound openShopItem uses.
            int temp = GameCanvas.player.compactBag();
            if (temp >= 3) {
              GameCanvas.player.addItem(4, 9, 1);
              GameCanvas.player.addItem(4, 9, 1);
              GameCanvas.player.addItem(4, 9, 1);
            }

            break;

          case 8:
          case 7:
          case 6:
            // A slot whose first state is 2 is set to 1, and other states are left alone;
            // item_index -1 skips the change.
            if ((item_index > -1) && (Beast.slotState[item_index][0] == 2))
            {
              Beast.slotState[item_index][0] = 1;
            }

            break;

          case 17:
            GameCanvas.optionA = 1;
            break;

          case 18:
            GameCanvas.optionB = 1;
            ((MainMenuCanvas) GameCanvas.getInstance().scene).loadShop(GameCanvas.shopIndex);
            break;

          case 4:
            GameCanvas.paused2 = false;
            GameCanvas.playerLevel = 0;
            break;

          case 1:
            GameCanvas.player.addItem(2, 7, 1);
            GameCanvas.player.addItem(3, 7, 1);
            break;

          case 12:
          case 11:
          case 10:
            // weaponInfo set sItemX and sItemY while the offer text was built, so the weapon
            // granted is the one described. Enhancement 8 matches the (+8) in its name.
            GameCanvas.player.addItemWithOptions(sItemX / 1000, sItemX % 1000, 1, 8, sItemY);
            // The offering sprite is marked dirty and its first param set to -1. When params[2]
            // holds an index, that entry of Equipment.rewards is cleared too.
            target.dirty = true;

            target.params[0] = -1;
            short id;
            if ((id = target.params[2]) != -1) {
              Equipment.rewards[id] = -1;
            }
            break;
          }
        }

        // Both records are saved after every successful send, whether the item is complete or more
        // messages are still owed.
        GameCanvas.saveRecord("SMS_HYTX_XUNYUAN");
        GameCanvas.saveRecord(GameCanvas.lastScriptName);
      }
      break;

    case 5:
      // Any key leaves a notice and returns to the list with the first entry selected.
      if (GameCanvas.anyKeyFired())
      {
        hasPendingDialog = true;
        sYellow = 0;
        mode = 1;
        GameCanvas.clearKeys();
      }
      break;

    case 8:
      if (GameCanvas.anyKeyFired())
      {
        // After success each item leaves by its own route: item 4 switches to the sceneOnSuccess
        // stored by changePage5, and item 5 restarts the game.
        if ((sYellow == 3) && (waiteDelete))
        {
          cancel3();

        }
        else if ((sYellow == 0) && (waiteDelete))
        {
          cancel();
        }
        else if (sYellow == 4)
        {
          GameCanvas.paused2 = false;
          GameCanvas.playerLevel = 0;
          active = false;
          GameCanvas.switchScene(0, sceneOnSuccess);
          GameCanvas.setVolume(GameCanvas.volume);
          DialogBox.close();
        }
        else if ((sYellow == 6) || (sYellow == 8) || (sYellow == 7))
        {
          exit();
        }
        else if (sYellow == 5)
        {
          hasPendingDialog = false;
          active = false;

          GameCanvas.restartGame();
          GameCanvas.changeMode(4);
          GameCanvas.resetScreenState(true);
          GameCanvas.setVolume(GameCanvas.volume);

        }
        else if (sYellow == 17)
        {
          cancel();
        }
        else if (sYellow == 18)
        {
          cancel();
        }
        else if ((sYellow == 10) || (sYellow == 11) || (sYellow == 12))
        {
          cancel3();
        }
        else
        {
          hasPendingDialog = true;
          mode = 1;
          GameCanvas.clearKeys();
        }
      }
      break;
    }
  }

  public static void openShopItem(int i) {
    // A list entry opens in mode 2 but is diverted to a notice in mode 5 when the purchase cannot
    // apply. Item 1 needs compactBag of at least 2 and item 3 at least 3, and item 2 is refused
    // once playerCoin or playerGold exceeds 1.
    hasPendingDialog = true;
    sYellow = i;
    mode = 2;
    GameCanvas.clearKeys();
    switch (sYellow)
    {
    case 1:
      if (GameCanvas.player.compactBag() < 2) {
        sYellow = 19;
        mode = 5;
        GameCanvas.clearKeys();
      }
      break;

    case 3:
      if (GameCanvas.player.compactBag() < 3) {
        sYellow = 20;
        mode = 5;
        GameCanvas.clearKeys();
      }
      break;

    case 2:
      if (GameCanvas.playerCoin > 1 || GameCanvas.playerGold > 1) {
        sYellow = 21;
        mode = 5;
        GameCanvas.clearKeys();
      }
      break;
    }
  }

  private static void drawFrame(Graphics g, int rowId, int anchor)
  {
    GameCanvas.engine.drawShortText(g, GameCanvas.getShortRow(rowId), 1, 5, 5, 230, 310, anchor, true);
  }

  private static boolean isWeaponItem(int i)
  {

    boolean q =false;
    if ((i == 10) || (i == 11)
        || (i == 12)) {
      q = true;
    }
    return q;
  }

  /**
   * Builds the offer text for weapons 10 to 12 and stores the weapon in sItemX as type times 1000
   * plus index; for example, 1009 splits into type 1 and index 9. It also resets sItemY to -1, and
   * the grant in update() reads both fields. Any other command keeps type 1 and index 14 for the
   * attribute list.
   */
  private static String weaponInfo(int cmd) {

    String str;
    sItemX = 1008;
    sItemY = -1;

    str = "";
    int i = 1;
    int j = 14;
    String nameColor = "`cffb128";
    if (cmd == 10)
    {
      sItemX = 1008;

      i = sItemX / 1000;
      j = sItemX % 1000;

      str = new StringBuffer().append(nameColor).append("`sH").append(Equipment.name(i, j)).append("(+8)").append("`d").toString();

      str = new StringBuffer().append(str).append(nameColor).append("\n`sH<获得光芒之刃，砍怪如切瓜一般爽快！>").toString();
    }
    else if (cmd == 11)
    {
      sItemX = 1009;

      i = sItemX / 1000;
      j = sItemX % 1000;
      str = new StringBuffer().append(nameColor).append("`sH").append(Equipment.name(i, j)).append("(+8)").append("`d").toString();

      str = new StringBuffer().append(str).append(nameColor).append("\n`sH<获得传说之刃，成为传说一样的人物，无人可挡！>").toString();
    }
    else if (cmd == 12)
    {
      sItemX = 1010;

      i = sItemX / 1000;
      j = sItemX % 1000;
      str = new StringBuffer().append(nameColor).append("`sH").append(Equipment.name(i, j)).append("(+8)").append("`d").toString();

      str = new StringBuffer().append(str).append(nameColor).append("\n`sH<获得混沌之刃，以混沌的可怕力量吞噬一切！>").toString();
    }

    String attrColor = "`cff00c6";
    short attrCount = Equipment.attrCountOf(i, j);
    // Each attribute is shown as its base value plus the enhancement bonus for level 8.
    for (short k = 0; k < attrCount; k = (short)(k + 1))
    {

      short value = Equipment.attrValueOf(i, j, k);
      int bonus = Equipment.enhanceBonus(Equipment.attrTypeOf(i, j, k), i, Equipment.gradeOf(i, j), 8);

      str = new StringBuffer().append(str).append(attrColor).append("\n`sH").append(MainMenuCanvas.getAttrName(Equipment.attrTypeOf(i, j, k))).append(":").toString();
      str = new StringBuffer().append(str).append(value + bonus).append("`d").toString();

    }

    str = new StringBuffer().append(str).append("\n`sH凹槽:").toString();
    // sItemY was set to -1 at the top, so the socket line here reads as empty.
    if (sItemY == -1)
    {
      str = new StringBuffer().append(str).append("空`d").toString();
    }
    else
    {
      str = new StringBuffer().append(str).append("(").append(Equipment.itemName(sItemY)).append(")").toString();
      int gemType = sItemY / 1000;
      int gemIndex = sItemY % 1000;
      str = new StringBuffer().append(str).append(Equipment.description(gemType, gemIndex)).append("`d").toString();
    }

    return str;
  }

  private static String itemDescription()
  {
    // The detail text for sYellow, with the fee text appended for purchasable items. Notice codes
    // 19 to 22 give only the warning, and unlisted indexes give an empty string. The result is
    // also left in the shared message field.
    message = "";
    String s = "`c9de32e";
    switch (sYellow)
    {
    case 0:
      message = new StringBuffer().append(s).append("`sH立即获得1万两\n`d").toString();
      message = new StringBuffer().append(message).append(feeInfo(sYellow)).toString();
      break;

    case 1:
      message = new StringBuffer().append(s).append("`sH轩辕套装,\n`sH独一无二的极品装备`d").toString();
      message = new StringBuffer().append(message).append(feeInfo(sYellow)).toString();
      break;

    case 2:
      message = new StringBuffer().append(s).append("`sH获得双倍经验附赠双倍金钱\n`sH快速升级，快速致富\n`sH(购买金钱也会变成双倍哟!)`d").toString();
      message = new StringBuffer().append(message).append(feeInfo(sYellow)).toString();
      break;

    case 3:
      message = new StringBuffer().append(s).append("`sH获得3颗超级强化石\n`sH100%强化成功率装备的福音!`d").toString();
      message = new StringBuffer().append(message).append(feeInfo(sYellow)).toString();
      break;

    case 5:
      message = new StringBuffer().append(s).append("`sH立即原地复活,并连升5级").append("`d").toString();
      message = new StringBuffer().append(message).append(feeInfo(sYellow)).toString();
      break;

    case 12:
    case 11:
    case 10:
      message = new StringBuffer().append("").append(weaponInfo(sYellow)).toString();
      message = new StringBuffer().append(message).append(feeInfo(sYellow)).toString();
      break;

    case 17:
      message = new StringBuffer().append(s).append("`sH开启功能后,强大宝石任你镶嵌！`d").toString();
      message = new StringBuffer().append(message).append(feeInfo(sYellow)).toString();
      break;

    case 18:
      message = new StringBuffer().append(s).append("`sH商店内所有物品一律三折\n`sH三折卡实惠多多!`d").toString();
      message = new StringBuffer().append(message).append(feeInfo(sYellow)).toString();
      break;

    case 6:
      message = new StringBuffer().append(s).append("`sH激活寒冰兽，让拥有勇敢品质的神兽助你一臂之力！`d").toString();
      message = new StringBuffer().append(message).append(feeInfo(sYellow)).toString();
      break;

    case 7:
      message = new StringBuffer().append(s).append("`sH激活烈焰兽，让拥有智慧品质的神兽助你一臂之力！`d").toString();
      message = new StringBuffer().append(message).append(feeInfo(sYellow)).toString();
      break;

    case 8:
      message = new StringBuffer().append(s).append("`sH激活弑神狮，让拥有正义品质的神兽助你一臂之力！`d").toString();
      message = new StringBuffer().append(message).append(feeInfo(sYellow)).toString();
      break;

    case 4:
      message = new StringBuffer().append(s).append("`sH是否愿意和女孩携手展开奇幻冒险，\n`sH结识神兽，收集神器，\n`sH斩妖除魔，\n`sH(开启所有关卡)`d").append("`d").toString();
      message = new StringBuffer().append(message).append(feeInfo(sYellow)).toString();
      break;

    case 19:
      message = new StringBuffer().append("`cff0000").append("`sH背包空间不足`d").toString();
      message = new StringBuffer().append(message).append("\n").toString();
      message = new StringBuffer().append(message).append("\n`sH请空出2个以上足够的空间!`d").toString();
      message = new StringBuffer().append(message).append("\n").toString();
      break;

    case 20:
      message = new StringBuffer().append("`cff0000").append("`sH背包空间不足`d").toString();
      message = new StringBuffer().append(message).append("\n").toString();
      message = new StringBuffer().append(message).append("\n`sH请空出3个以上足够的空间!`d").toString();
      message = new StringBuffer().append(message).append("\n").toString();
      break;

    case 21:
      message = new StringBuffer().append("`cff0000").append("`sH已开启`d").toString();
      message = new StringBuffer().append(message).append("\n").toString();
      break;

    case 22:
      message = new StringBuffer().append("`cff0000").append("`sH您等级已达到上限`d").toString();
      message = new StringBuffer().append(message).append("\n").toString();
      break;
    }

    return message;
  }

  private static String feeInfo(int counter) {
    // Built with the dialog, before startSend refreshes the billing fields, so msgCount and the
    // provider texts are whatever the last initSmsInfo or loadCmd set. With limit 2 and msgCount 2
    // the text states 4 yuan over 2 messages and, after one send, asks for message 2.
    // Single-message items skip that line.
    byte max_fail =limit(counter);
    int sendCount = failCounters[counter] + 1;
    int price_def =  max_fail*msgCount;
    String probInfo = "\n";

    if (limit(counter) > 1) {
      probInfo =  new StringBuffer().append(probInfo).append("资费").append(price_def).append("元，需发送").append(max_fail).append("条扣费短信。请点击点播第").append(sendCount).append("条。").toString();
    }

    return new StringBuffer().append(probInfo).append("您将选择使用由").append(provider_msg).append("提供的").append(service_msg).append("业务，信息费").append(msgCount).append("元/条(不含通信费)，继续点播开始享受服务，返回则不扣费。客服电话：").append(service_num).toString();
  }

  private static void startSend()
  {
    // The billing fields are refreshed first. Then mode 4 is entered with delay -1 and waitTicks
    // restarted, so the next call shows the sending text and the third call sends.
    initSmsInfo();
    mode = 4;
    GameCanvas.clearKeys();
    delay =-1;
    hasPendingDialog = true;
    waitTicks =0;
    GameCanvas.clearKeys();
  }

  public static void initSmsInfo() {
    // The destination, body, provider texts and per-message price are chosen from the SMS center
    // address in this system property, and every path assigns all of them. The item code in id is
    // used only by the first provider's body.
    GameCanvas.smscAddress = System.getProperty("wireless.messaging.sms.smsc");

    String id = "";
    switch (sYellow)
    {
    case 0:
      id = "05";
      break;

    case 1:
      id = "06";
      break;

    case 2:
      id = "07";
      break;

    case 3:
      id = "08";
      break;

    case 4:
      id = "02";
      break;

    case 5:
      id = "16";
      break;

    case 6:
      id = "13";
      break;

    case 7:
      id = "14";
      break;

    case 8:
      id = "15";
      break;

    case 10:
      id = "10";
      break;

    case 11:
      id = "11";
      break;

    case 12:
      id = "12";
      break;

    // default sits among the cases, but Java tries every case label first, so 17 and 18 still
    // match normally.
    default:
      break;

    case 17:
      id = "10";
      break;

    case 18:
      id = "09";
      break;
    }

    financeCode = new StringBuffer().append("X13 ").append(log5_mid).append(" 01 29").toString();

    // the provider is chosen by the SMS center number
    if (!("".equals(GameCanvas.smscAddress)) && (GameCanvas.smscAddress != null))
    {
        // A listed substring anywhere in the address picks this branch. An empty or null address
        // never reaches these tests and takes the outer else.
        if ((GameCanvas.smscAddress.indexOf("1380077") >= 0) || (GameCanvas.smscAddress.indexOf("1380027") >= 0) || (GameCanvas.smscAddress.indexOf("1380071") >= 0) || (GameCanvas.smscAddress.indexOf("1380072") >= 0) || (GameCanvas.smscAddress.indexOf("1380079") >= 0) || (GameCanvas.smscAddress.indexOf("1380070") >= 0) || (GameCanvas.smscAddress.indexOf("1380097") >= 0) || (GameCanvas.smscAddress.indexOf("1380095") >= 0) || (GameCanvas.smscAddress.indexOf("1380053") >= 0) || (GameCanvas.smscAddress.indexOf("1380054") >= 0) || (GameCanvas.smscAddress.indexOf("1380063") >= 0) || (GameCanvas.smscAddress.indexOf("1380029") >= 0) || (GameCanvas.smscAddress.indexOf("1380091") >= 0) || (GameCanvas.smscAddress.indexOf("1380028") >= 0) || (GameCanvas.smscAddress.indexOf("1380081") >= 0) || (GameCanvas.smscAddress.indexOf("1380082") >= 0) || (GameCanvas.smscAddress.indexOf("1380083") >= 0) || (GameCanvas.smscAddress.indexOf("1380022") >= 0) || (GameCanvas.smscAddress.indexOf("1380099") >= 0) || (GameCanvas.smscAddress.indexOf("1380090") >= 0) || (GameCanvas.smscAddress.indexOf("1380087") >= 0) || (GameCanvas.smscAddress.indexOf("1380088") >= 0) || (GameCanvas.smscAddress.indexOf("1380069") >= 0) || (GameCanvas.smscAddress.indexOf("13010") >= 0))
        {
          placeCode = "10600000003";

          financeCode = new StringBuffer().append("X866 ").append(log5_mid).append(" 01 29 ").append(id).append(" ").append("36").toString();
          provider_msg = "样例运营方丙";
          service_msg = "短信互动";
          service_num = "400-000-0003";
          // msgCount also feeds limit(), so the number of messages owed per item depends on which
          // provider was chosen.
          msgCount = 1;
        } else if ((GameCanvas.smscAddress.indexOf("1380059") >= 0) || (GameCanvas.smscAddress.indexOf("1380010") >= 0)
                || (GameCanvas.smscAddress.indexOf("1380093") >= 0)
                || (GameCanvas.smscAddress.indexOf("1380094") >= 0)
                || (GameCanvas.smscAddress.indexOf("1380073") >= 0) || (GameCanvas.smscAddress.indexOf("1380074") >= 0) || (GameCanvas.smscAddress.indexOf("1380023") >= 0))
        {
          placeCode = "10600000002";

          financeCode = new StringBuffer().append("8888 ").append(log5_mid).append(" 29").toString();
          provider_msg = "样例运营方乙";
          service_msg = "游戏风云榜";
          service_num = "400-000-0002";
          msgCount = 1;
        } else {
          placeCode = "10600000001";

          financeCode = new StringBuffer().append("X13 ").append(log5_mid).append(" 01 29").toString();
          provider_msg = "样例运营方甲";
          service_msg = "短信乐园";
          service_num = "400-000-0001";
          msgCount = 2;
        }
    }
    else
    {
      placeCode = "10600000001";

      financeCode = new StringBuffer().append("X13 ").append(log5_mid).append(" 01 29").toString();
      provider_msg = "样例运营方甲";
      service_msg = "短信乐园";
      service_num = "400-000-0001";
      msgCount = 2;
    }
  }

  public static void loadCmd() {
    // Reads /config.hy in a fixed order: three UTF strings, an int colour, a logo flag, a fee
    // byte, an override flag and, if that flag is set, three more strings, of which the last is
    // read and dropped. An IOException stops reading and keeps whatever was already stored.
    DataInputStream d = new DataInputStream(PurchaseScreen.class.getResourceAsStream("/config.hy"));
    try
    {
      log5_mid = d.readUTF();
      String log5_jk = d.readUTF();

      String getSmsRetNumber = d.readUTF();

      int logoColor = d.readInt();
      // A non-empty third string becomes url1 and marks url2Exist, and the second string then
      // becomes url2 if set. Otherwise the second string, if set, becomes url1. urlCount counts
      // the stored entries.
      if (!getSmsRetNumber.equals(""))
      {
        GameCanvas.url1 = getSmsRetNumber;

        GameCanvas.url2Exist = true;
        GameCanvas.urlCount++;
        if (!log5_jk.equals(""))
        {
          GameCanvas.url2 = log5_jk;
          GameCanvas.urlCount++;
        }
      }
      else if (!log5_jk.equals(""))
      {
        GameCanvas.url1 = log5_jk;
        GameCanvas.urlCount++;
        if (!getSmsRetNumber.equals(""))
        {
          GameCanvas.url2 = getSmsRetNumber;
          GameCanvas.url2Exist = true;
          GameCanvas.urlCount++;
        }
      }

      // Without the flag a single logo is shown on a white background. With it, a second logo
      // comes first, using the colour read from the file.
      if (!d.readBoolean())
      {
        GameCanvas.logoPaths = new String[GameCanvas.logoCount];
        GameCanvas.logoPaths[0] = "/logo/hytx.png";
        GameCanvas.logoDeltaTime[0] = 2;
        GameCanvas.logoBgColors[0] = 16777215;
      }
      else
      {
        GameCanvas.logoCount = 2;
        GameCanvas.logoDeltaTime[0] = 2;
        GameCanvas.logoDeltaTime[1] = 2;
        GameCanvas.logoBgColors[0] = 16777215;
        GameCanvas.logoBgColors[1] = logoColor;
        GameCanvas.logoPaths = new String[GameCanvas.logoCount];
        GameCanvas.logoPaths[0] = "/logo/sp.png";
        GameCanvas.logoPaths[1] = "/logo/hytx.png";
      }

      byte fee;
      // A positive byte replaces the per-message price, and zero or negative keeps the current
      // msgCount.
      if ((fee = d.readByte()) > 0)
      {
        msgCount = fee;
      }

      // When set, the file supplies the destination and the message body directly.
      if (d.readBoolean())
      {
        placeCode = d.readUTF();
        financeCode = d.readUTF();
        d.readUTF();
      }
      d.close();
    }
    catch (IOException e)
    {
    }
  }
}

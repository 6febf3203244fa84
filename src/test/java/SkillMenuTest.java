import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * The skill page: upgrade with gold and prerequisites, an active skill on a shortcut.
 * The page opens on cell 1 (skill 4, passive, no prerequisite); left is cell 0 (skill 0, active);
 * down is cell 4 (skill 5, needs skill 4).
 */
public class SkillMenuTest extends MenuTestBase {

  @Before
  public void fresh() throws Exception {
    newGame();
    p.gold = 5000;
    openTab(2);
  }

  @Test
  public void upgradeTwoSkillsForGold() throws Exception {
    // Upgrading from level 0 costs scaledPower(skill, 1) gold.
    press(FIRE, 3); // options, upgrade, yes
    assertEquals(1, p.skillLevels[4]);
    assertEquals(5000 - Skills.scaledPower(4, 1), p.gold);
    press(LEFT);
    press(FIRE, 3);
    assertEquals(1, p.skillLevels[0]);
    assertEquals(5000 - Skills.scaledPower(4, 1) - Skills.scaledPower(0, 1), p.gold);
  }

  @Test
  public void upgradeWithoutThePrerequisiteNamesIt() throws Exception {
    press(DOWN);
    press(FIRE, 2);
    // The toast is a fixed prefix followed by the prerequisite's name.
    assertToast("\u9700\u8981\u5148\u5b66\u4e60" + Skills.skillNames[4]);
    assertEquals(0, p.skillLevels[5]);
    assertEquals(5000, p.gold);
  }

  @Test
  public void upgradeWithoutGoldOffersMoney() throws Exception {
    p.gold = 100;
    press(FIRE, 3);
    // The skill level and gold stay unchanged.
    assertEquals(-1, DialogBox.result); // not enough silver: the money page follows (ShopMenuTest)
    assertEquals(0, p.skillLevels[4]);
    assertEquals(100, p.gold);
  }

  @Test
  public void aLearnedActiveSkillGoesOnAShortcutAndAMaxedPassiveOffersNothing() throws Exception {
    p.skillLevels[0] = 1;
    // Level 9 counts as maxed, so the options list shows only cancel.
    p.skillLevels[4] = 9;
    press(FIRE);
    assertEquals(1, MainMenuCanvas.optionCount); // level 9 passive: cancel only
    press(RIGHT_SOFT);
    press(LEFT);
    press(FIRE);
    // A learned active skill shows the shortcut as its second option.
    press(DOWN);
    press(FIRE); // shortcut: the key slot picker
    // Two Rights pick key slot 2; its entry 1 then holds skill 0.
    press(RIGHT, 2);
    press(FIRE);
    assertEquals(1, PlayerCharacter.shortcuts[2][0]);
    assertEquals(0, PlayerCharacter.shortcuts[2][1]);
  }
}

/**
 * A quest: its targets with the kill counts and goals, its rewards, and whether it is complete.
 */
public final class ShapeData
{  
  public int id = -1;
  public int progress;
  public String name;
  public String description;
  public boolean complete = false;
  public int npcId;
  public int targetCount;
  public int targets[];
  public int itemFlags[];
  public int goals[];
  public int counts[];
  public int goldReward;
  public int expReward; 
  public int rewardCount;
  public int rewards[][];
}

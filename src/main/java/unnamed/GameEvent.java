/*
 * Models one inventory item and keeps the whole inventory as static state: a main bag, a secondary
 * bag, equipment slots and gold totals. create and addCopy build an item through loadData, which
 * fills its fields from a cached data table row chosen by kind and keyed by frame, then selects
 * the icon. placeItem routes an item into a bag, stacking kinds 2 and 3 up to 99 per slot and
 * sending gold (kind 4) to adjustGoldStacks, which splits amounts into stacks of at most
 * stackLimit and keeps totalGold and partialFill in step with the slots. equip takes the old slot
 * item's bonuses off an Enemy before adding the new item's, and resetInventory and expandBag
 * rebuild the static arrays.
 */
package unnamed;

public final class GameEvent extends Actor
{
	public GameEvent()
	{
		super(null);
		hitBoxWidth = 2;
		hitBoxHeight = -3;
		speed = 4;
	}
	
	/**
	 * Each table is read on first use by its getter and kept until clearDbCaches sets it back to
	 * null; missionDb has no getter and is loaded inside loadData.
	 */
	private static DataTable physicDb;
	private static DataTable weaponDb;
	private static DataTable recoveryDb;
	private static DataTable missionDb;
	private static DataTable headDb;
	private static DataTable shoesDb;
	
	public static DataTable getPhysicDb()
	{
		if(physicDb == null)
			physicDb = Util.loadDataFile("/gamedb/physic.db");
		return physicDb;
	}
	
	public static DataTable getWeaponDb()
	{
		if(weaponDb == null)
			weaponDb = Util.loadDataFile("/gamedb/weapon.db");
		return weaponDb;
	}
	
	public static DataTable getRecoveryDb()
	{
		if(recoveryDb == null)
			recoveryDb = Util.loadDataFile("/gamedb/recovery.db");
			return recoveryDb;
	}
	
	public static DataTable getHeadDb()
	{
		if(headDb == null)
			headDb = Util.loadDataFile("/gamedb/head.db");
		return headDb;
	}
	
	public static DataTable getShoesDb()
	{
		if(shoesDb == null)
			shoesDb = Util.loadDataFile("/gamedb/shoes.db");
		return shoesDb;
	}

	/**数量*/
	public byte count = 1;
	/**是否读取成功了*/
	public boolean loaded;
	
	/**0:武器 1:恢复 2:物理药物 3:任务物品 4:金钱 5:包裹扩展包 6:任务栏订单 7:头盔 8:鞋子 */
	public byte kind = 0;
	
	/** 物品所属起始图标索引 */
	public byte iconIndex; 
	
	/**品级*/
	public byte level;
	
	/**所属的图片*/
	public Sprite sparkle;
	/**物品名称*/
	public String name;
	/**价格*/
	public short price;
	
	/**效果类型*/
	public short effectType;
	
	/**需要等级*/
	private short requiredLevel;
	/**数量，金钱等*/
	public int amount;
	/**耐久度*/
	public short durability;
	
	/**属性加成*/
	public short[] bonuses = new short[2];
	
	/**攻击类型*/
	public short attackType;
	
	/**攻击范围*/
	public short range;
	
	/**
	 * Read from weapon column 7; equip adds it to the wearer's hitHeight, not to attack.
	 */
	private short attackBonus;
	
	/**
	 * Only shoes (kind 8) set it; equip applies it to fleeChance.
	 */
	public short agilityBonus;
	
	/**
	 * Set for kinds 1, 7 and 8; equip adds it to defense.
	 */
	public short defenseBonus;
	
	/**补给物对属性的额外影响*/
	private byte effectKind;
	/**
	 * Paired with effectKind, read only for kind 1: kinds 1 to 4 pick max HP, max MP, force or
	 * celerity, and equip adds this value on wear and subtracts it on removal.
	 */
	private short effectValue;
	
	/**物品描述*/
	private String description = "";

	/**使用时的数值效果*/
	private short hpChange;
	/**
	 * hpChange and mpChange come from physic rows (kind 2) and are applied by useItem.
	 */
	private short mpChange;
	
	/**
	 * Length of the main bag; with the starting values 0 and expandStep 6 the first bag has 6
	 * slots, and expandBag and resetInventory grow it.
	 */
	public static short totalSlots = 0;
	public static byte expandStep = 6;
	
	/**
	 * Also the length given to the secondary bag by resetInventory.
	 */
	public static short secondaryCapacity = 18;
	
	//二级背包
	public static GameEvent[] secondaryBag = new GameEvent[secondaryCapacity];
	//主
	public static GameEvent[] bag = new GameEvent[totalSlots + expandStep];
	
	/**装备栏*/
	public static byte equipSlots = 4;
	/**
	 * Indexed by slot: tryEquip puts weapons (kind 0) in 3, kind 1 in 1, shoes (kind 8) in 2 and
	 * any other kind in 0.
	 */
	public static GameEvent[] equipped = new GameEvent[equipSlots];
	
	public static byte moneyMultiple = 1;
	public static byte expMultiple = 1;
	public static byte dropMultiple = 1;
	
	public static boolean initialized;
	
	public static boolean locked;
	
	/**单格堆叠上限*/
	public static int stackLimit = 9999;
	/**总数量*/
	public static int totalGold;
	/**总上限*/
	public static int maxGold = 999999;
	
	/**
	 * Gold total of the secondary bag, kept by adjustGoldStacks with pool 1 as totalGold is with
	 * pool 0.
	 */
	public static int secondaryGold;
	
	/**游戏币, 按6倍保存(main_addGameNum/getGameNum)*/
	public static int gameNum;
	
	//是否存在一个不满的堆叠
	public static int partialFill = 0;
	
	//副背包存在一个不满的格子
	public static int secondaryPartial = 0;
	
	/**是否选择中了*/
	public boolean selected;
	
	/**读取数据*/
	private void loadData(int kind, int frame, int amount)
	{
		this.kind = (byte) kind;
		//设置帧动画
		frameIndex = (short) frame;
		if(this.kind == 0)
		{
			//武器
			Math.abs(amount - 3);
		}
		else if(this.kind == 1)
		{
			Math.abs(amount - 1);
		}
		// Rows are looked up with the frame number as a decimal string key; column 0 is never
		// read, and loaded is set only for kinds 0, 1, 7 and 8.
		switch(kind)
		{
			case 0:
				//武器
				{
					loaded = true;
					String[] values = Util.getStringField(getWeaponDb(), frame + "");
					name = values[1];
					price = (short) Integer.parseInt(values[2]);
					requiredLevel = (short) Integer.parseInt(values[3]);
					this.amount = (short) Integer.parseInt(values[4]);
					durability = (short) Integer.parseInt(values[5]);
					// The first two comma-separated entries fill bonuses; equip adds bonuses[0] to
					// attack and bonuses[1] to attackSpread.
					String[] bonusArray = Util.split(values[6], ',');
					for(int i = 0; i < bonuses.length; i++)
						bonuses[i] = (short) Integer.parseInt(bonusArray[i]);
					attackBonus = (short) Integer.parseInt(values[7]);
					description = values[8];
					iconIndex = (byte) Integer.parseInt(values[9]);
					// Column 10 of a weapon row is skipped.
					attackType = (short) Integer.parseInt(values[11]);
					range = (short) Integer.parseInt(values[12]);
					
				}
				break;
			case 1:
				//恢复类
				{
					loaded = true;
					String[] values = Util.getStringField(getRecoveryDb(), frame + "");
					name = values[1];
					price = (short) Integer.parseInt(values[2]);
					requiredLevel = (short) Integer.parseInt(values[3]);
					this.amount = (short) Integer.parseInt(values[4]);
					durability = (short) Integer.parseInt(values[5]);
					defenseBonus = (short) Integer.parseInt(values[6]);
					description = values[7];
					iconIndex = (byte) Integer.parseInt(values[8]);
					//分别表示:增减的属性，和增减的数量
					effectKind = (byte) Integer.parseInt(values[9]);
					effectValue = (short) Integer.parseInt(values[10]);
				}
				break;
				
			case 2:
				//物理类
			{
				// Physic rows carry no required level; column 3 becomes effectType, which picks
				// the branch in useItem.
				String[] values = Util.getStringField(getPhysicDb(), frame + "");
				name = values[1];
				price = (short) Integer.parseInt(values[2]);
				effectType = (short) Integer.parseInt(values[3]);
				this.amount = Integer.parseInt(values[4]);
				durability = (short) Integer.parseInt(values[5]);
				
				description = values[6];
				hpChange = (short) Integer.parseInt(values[7]);
				mpChange = (short) Integer.parseInt(values[8]);
				iconIndex = (byte) Integer.parseInt(values[9]);
			}
			break;
			
			case 3:
				//任务物品
				{
					// The mission table is loaded here directly, as it has no getter.
					if(missionDb == null)
					{
						missionDb = Util.loadDataFile("/gamedb/mission.db");
					}
					String[] values = Util.getStringField(missionDb, frame + "");
					name = values[1];
					effectType = (short) Integer.parseInt(values[2]);
					
					description = values[3];
					iconIndex = (byte) Integer.parseInt(values[4]);
				}
				break;
			case 4:
				//金钱
				{
					// Gold takes its amount from the argument, not a table, so create(4, 0, 500)
					// yields an item whose name ends in 500.
					this.amount = amount;
					name = "金钱" + this.amount;
					description = "金钱";
					iconIndex = 1;
				}	
				break;
			case 5:
				//包裹扩展包
				{
					// Kinds 5 and 6 read no row and keep a null name, which is why getDisplayName
					// shows only their description.
					description = "可以增加物品栏数量";
					iconIndex = 19;
				}
				break;
				
			case 6:
				//任务订单
				{
					description = "任务信息";
					iconIndex = 6;
				}
				break;
			case 7:
			{
				loaded = true;
				String[] values = Util.getStringField(getHeadDb(), frame + "");
				name = values[1];
				price = (short) Integer.parseInt(values[2]);
				requiredLevel = (short) Integer.parseInt(values[3]);
				this.amount = (short) Integer.parseInt(values[4]);
				durability = (short) Integer.parseInt(values[5]);
				defenseBonus = (short) Integer.parseInt(values[6]);
				description = values[7];
				iconIndex = (byte) Integer.parseInt(values[8]);
			}
			break;
			case 8:
			{
				loaded = true;
				String[] values = Util.getStringField(getShoesDb(), frame + "");
				name = values[1];
				price = (short) Integer.parseInt(values[2]);
				requiredLevel = (short) Integer.parseInt(values[3]);
				this.amount = (short) Integer.parseInt(values[4]);
				durability = (short) Integer.parseInt(values[5]);
				agilityBonus = (short) Integer.parseInt(values[6]);
				defenseBonus = (short) Integer.parseInt(values[7]);
				description = values[8];
				iconIndex = (byte) Integer.parseInt(values[9]);
			}
			break;
			default:
		}
		
		// Every kind shares one sprite sheet; setAction picks the frame by iconIndex, which stays
		// 0 for kinds with no case.
		animation = SpriteRenderer.getKSprite("/goods.sprite", "/goods.png");
		setAction(iconIndex);
	}
	
	/**
	 * The next getter call, or the next mission lookup, reloads its file.
	 */
	public static void clearDbCaches()
	{
		weaponDb = null;
		physicDb = null;
		recoveryDb = null;
		missionDb = null;
		headDb = null;
		shoesDb = null;
	}
	
	public static boolean addToSecondaryBag(GameEvent item)
	{
		return placeItem(item, 1);
	}
	
	public static boolean addToBag(GameEvent item) 
	{
		return placeItem(item, 0);
	}
	
	/**
	 * Rebuilds the item from its kind and frame so table fields are read again; count restarts at
	 * 1, and a gold copy gets amount 0, which adjustGoldStacks rejects.
	 */
	public static boolean addCopy(GameEvent item)
	{
		if(item == null)
			return false;
		GameEvent copy = new GameEvent();
		copy.loadData(item.kind, item.frameIndex, 0);
		return placeItem(copy, 0);
	}
	
	public static boolean addGold(int quantity)
	{
		return adjustGoldStacks(quantity, 0);
	}
	
	/**
	 * Adds (positive) or removes (negative) gold in pool 0 (main bag) or pool 1 (secondary bag). A
	 * zero amount returns false, and so does gold that the slots can't hold in full.
	 */
	private static boolean adjustGoldStacks(int amount, int pool)
	{
		if(amount == 0)
			return false;
		int total = 0;
		int spare = 0;
		GameEvent[] slot = null;
		if(pool == 0)
		{
			slot = bag;
			total = totalGold;
			spare = partialFill;
		}
		else
		{
			slot = secondaryBag;
			total = secondaryGold;
			spare = secondaryPartial;
		}
		
		int combTotal = 0; 
		total = combTotal = total + amount;
		// A removal larger than the pool's total fails here, before any slot or total changes.
		if(total < 0)
			return false;
		
		if(pool == 0)
			totalGold = combTotal;
		else
			secondaryGold = combTotal;
		
		// Java's remainder keeps the sign of amount, so 12000 gives fullNum 1 and leastNum 2001
		// with stackLimit 9999, and -12000 gives 1 and -2001.
		int fullNum = Math.abs(amount) / stackLimit;
		int leastNum = amount % stackLimit;
		boolean reused = false;
		
		//遍历背包
		for(int i = 0; i < slot.length && (fullNum != 0 || leastNum != 0); i++)
		{
			if(amount > 0)
			{
				if(slot[i] == null)
				{
					// Full stacks go into empty slots first; the remainder is placed only once
					// fullNum is used up.
					if(fullNum > 0)
					{
						slot[i] = new GameEvent();
						slot[i].loadData(4, 0 , stackLimit);
						fullNum--; 
						if(fullNum <= 0 && leastNum == 0)
						{
								spare = 0;
								break;
						}
					}
					else if(leastNum > 0)
					{
						if(spare == 0)
						{
							slot[i] = new GameEvent();
							slot[i].loadData(4, 0, leastNum);
							spare = leastNum;
							leastNum = 0;
							break;
						}
						else if(leastNum + spare > stackLimit)
						{
							int remain = leastNum + spare - stackLimit;
							slot[i] = new GameEvent();
							slot[i].loadData(4, 0, remain);
							leastNum = stackLimit - spare;
							spare = remain;
							reused = true;
						}						
					}
				}
				else if(leastNum > 0 && slot[i].kind == 4 && slot[i].amount < stackLimit)
				{
					slot[i].amount += leastNum;
					if(slot[i].amount >= stackLimit)
					{
						leastNum = slot[i].amount - stackLimit;
						slot[i].amount = stackLimit;
						// When an overflow stack was made earlier in this call, spare already
						// holds its amount and must not be cleared.
						if(!reused)
							spare = 0;
					}
					else
					{
						spare = slot[i].amount;
						leastNum = 0;
					}
				}
			} 
			else //减少数量
			{
				if(slot[i] != null && slot[i].kind == 4)
				{
					// Full stacks are removed whole while fullNum lasts; the remainder is then
					// taken from a full stack only when the partial stack can't cover it.
					if(slot[i].amount == stackLimit)
					{
						if(fullNum > 0)
						{
							slot[i] = null;
							fullNum--;
							if(fullNum <= 0 && leastNum == 0)
							{
								spare = 0;
								break;
							}
						}
						else if(leastNum < 0)
						{
							if(spare != 0 && spare != stackLimit)
							{
								// Takes from this full stack just the part the partial stack can't
								// cover: with stacks 9999 and 500 and leastNum -2000, this stack
								// drops to 8499, leastNum becomes -500 and the 500 stack is
								// emptied later.
								if(leastNum < -spare)
								{
									slot[i].amount = slot[i].amount + (spare + leastNum);
									leastNum = -spare;
									spare = slot[i].amount;
									reused = true;
								}
							} 
							else
							{
								slot[i].amount += leastNum;
								spare = slot[i].amount;
								leastNum = 0;
							}
						}
						
					} 
					else //部分占用
					{
						slot[i].amount += leastNum;
						// An emptied stack frees its slot and carries the still-negative rest to
						// the next gold stack.
						if(slot[i].amount <= 0)
						{
							leastNum = slot[i].amount;
							slot[i] = null;
							if(!reused)
								spare = 0;
						}
						else
						{
							spare = slot[i].amount;
							leastNum = 0;
						}
					}
				}
			}
		}
		if(pool == 0)
			partialFill = spare;
		else
			secondaryPartial = spare;
		// Gold that found no free slot or partial stack with room is taken off the total again,
		// and the call fails.
		int left = fullNum * stackLimit + leastNum;
		if(amount > 0 && left > 0)
		{
			if(pool == 0)
				totalGold -= left;
			else
				secondaryGold -= left;
			return false;
		}
		return true;
	}

	private static boolean placeItem(GameEvent item, int pool)
	{
		if(item == null)
			return false;
		// Gold is never stored as the given object; only its amount is merged into the gold
		// stacks.
		if(item.kind == 4)
			return adjustGoldStacks(item.amount, pool);
		GameEvent[] slot = null;
		if(pool == 0)
			slot = bag;
		else
			slot = secondaryBag;
		//如果是道具
		if(item.kind == 2 || item.kind == 3)
		{
			// Stackable kinds go into the first stack with the same kind and frameIndex below 99;
			// each call adds one, whatever item.count holds.
			for(int i = 0;i < slot.length ;i++)
			{
				if(slot[i] != null && slot[i].kind == item.kind && slot[i].frameIndex == item.frameIndex)
				{
					if(slot[i].count < 99)
					{
						slot[i].count++;
						return true;
					}
				}
			}
		}
		// Anything else, or a stackable item with no room, takes the first empty slot; false when
		// none is left.
		for(int i = 0;i < slot.length ;i++)
		{
			if(slot[i] == null)
			{
				slot[i] = item;
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Works on the main bag only and takes one unit: gold also leaves totalGold, and removing a
	 * partial gold stack clears partialFill.
	 */
	public static void removeAt(int slot)
	{
		GameEvent[] targetBag = GameEvent.bag;
		int i = slot;
		if(targetBag[i] != null)
		{
			if(targetBag[i].kind == 4)
			{
				totalGold -= targetBag[i].amount;
				if(targetBag[i].amount != stackLimit)
					partialFill = 0;
			}
			targetBag[i].count--;
			if(targetBag[i].count <= 0)
				targetBag[i] = null;
		}
	}
	
	public static GameEvent create(int kind, int frame, int amount) 
	{
		GameEvent event = new GameEvent();
		event.loadData(kind, frame, amount);
		return event;
	}
	
	/**
	 * Removes one unit from the first matching main-bag slot only.
	 */
	public static void removeItem(int kind, int frame)
	{
		for(int i = 0;i < bag.length; i++)
		{
			if(bag[i] != null && bag[i].kind == kind && bag[i].frameIndex == frame) 
			{
				removeAt(i);
				break;
			}
		}
	}
	
	/**
	 * Gold shows its description followed by the amount, kinds 5 and 6 only the description,
	 * others name and description joined by a colon.
	 */
	public final String getDisplayName()
	{
		if(kind == 4)
			return description + amount;
		if(kind == 5 || kind == 6)
			return description;
		return name + ":" + description;
	}
	
	
	/**
	 * Wears the item in its kind's slot (as map_wearEquip maps them) when that slot is free;
	 * otherwise, or when the level is too low, puts it in the bag. False when the bag is full.
	 */
	public static boolean tryEquip(GameEvent item)
	{
		int slot = item.kind == 0 ? 3 : item.kind == 1 ? 1 : item.kind == 8 ? 2 : 0;
		// If equip refuses on level, the slot stays empty, since its first check returns before
		// equipped[slot] is written.
		if(equipped[slot] == null && equip(GameWorld.player, slot, item))
			return true;
		return addToBag(item);
	}
	
	/**
	 * Adds game coins (negative to spend them) and saves the global store. Coins are kept
	 * multiplied by 6, like main_addGameNum does.
	 */
	public static void deductGameCoins(int coins)
	{
		// For example, coins 5 adds 30 to gameNum.
		gameNum += coins * 6;
		GameWorld.saveGame();
	}
	
	/**
	 * Passing null unequips: the old item's bonuses are removed and the slot cleared. With
	 * noEffects set, stats are neither removed nor added, only the slot changes.
	 */
	public static boolean equip(Enemy theEnemy, int slot, GameEvent theEvent)
	{
		//查看装备条件
		if(theEvent != null && theEnemy.level < theEvent.requiredLevel)
			return false;
		//有装备过
		if(equipped[slot] != null && !noEffects)
		{
			//取消效果
			theEnemy.attack -= equipped[slot].bonuses[0];
			theEnemy.attackSpread -= equipped[slot].bonuses[1];
			theEnemy.defense -= equipped[slot].defenseBonus;
			theEnemy.hitHeight -= equipped[slot].attackBonus;
			theEnemy.fleeChance -= equipped[slot].agilityBonus;
			if(equipped[slot].kind == 0)
			{
				// Taking off a weapon resets attack type and range to 0.
				theEnemy.hitFlag = 0;
				theEnemy.attackRange = 0;
			}
			
			// This must mirror the effectKind switch below (1 max HP, 2 max MP, 3 force, 4
			// celerity). Otherwise bonuses pile up across swaps.
			switch(equipped[slot].effectKind)
			{
				case 1:
					theEnemy.addMaxHp(-equipped[slot].effectValue);
					break;
				case 2:
					theEnemy.addMaxMp(-equipped[slot].effectValue);
					break;
				case 3:
					theEnemy.addForce(-equipped[slot].effectValue);
					break;
				case 4:
					theEnemy.addCelerity(-equipped[slot].effectValue);
					break;
			}
		}
		//装备上
		equipped[slot] = theEvent;
		if(theEvent != null)
		{
			if(theEnemy.level < equipped[slot].requiredLevel)
				return false;
			if(!noEffects)
			{
				//添加效果
				theEnemy.attack += theEvent.bonuses[0];
				theEnemy.attackSpread += theEvent.bonuses[1];
				theEnemy.defense += theEvent.defenseBonus;
				theEnemy.hitHeight += theEvent.attackBonus;
				theEnemy.fleeChance += theEvent.agilityBonus;
				if(theEvent.kind == 0)
				{
					//武器
					theEnemy.hitFlag = (byte) theEvent.attackType;
					theEnemy.attackRange = theEvent.range;
				}
				
				switch(equipped[slot].effectKind)
				{
					case 1:
						theEnemy.addMaxHp(equipped[slot].effectValue);
						break;
					case 2:
						theEnemy.addMaxMp(equipped[slot].effectValue);
						break;
					case 3:
						theEnemy.addForce(equipped[slot].effectValue);
						break;
					case 4:
						theEnemy.addCelerity(equipped[slot].effectValue);
						break;
				}
			}
		}
		return true;
	}
	
	/**使用物品*/
	public static boolean useItem(Enemy theEnemy,GameEvent theItem)
	{
		if(theItem == null)
		{
			System.out.println("使用空的物品");
			return false;
		}
		// Kinds of effectType not listed return true with no effect; the item is not taken out of
		// the bag here.
		switch(theItem.effectType)
		{
		case 8:
		case 9:
		case 10:
			if(!noEffects)
			{
				theEnemy.changeHp(theItem.hpChange);
				theEnemy.changeMp(theItem.mpChange);
				// Types 9 and 10 float the HP change, type 8 the MP change, though all three apply
				// both.
				if(theItem.effectType == 9 || theItem.effectType == 10)
				{
					theEnemy.showFloatText(theItem.hpChange, false);
				}
				else if(theItem.effectType == 8)
				{
					theEnemy.showFloatText(theItem.mpChange, false);
				}
			}
			break;
			
		// Unlike 8 to 10, this branch does not check noEffects.
		case 12:
			// There is an even chance to gain or lose hpChange HP.
			if(Util.randomInt(100) < 50)
			{
				theEnemy.changeHp(theItem.hpChange);
				theEnemy.showFloatText(theItem.hpChange, false);
			} 
			else 
			{
				//失败了
				theEnemy.changeHp(-theItem.hpChange);
				theEnemy.showFloatText(-theItem.hpChange, false);
			}
			break;
			
		case 13:
			PopupPanel.popupFlag = true;
			break;
		}
		return true;
	}
	
	/**
	 * Sums count, so a gold query counts stacks, each with count 1, not coins.
	 */
	public static int countItems(int kind, int frameIndex)
	{
		int amount = 0;
		for(int i = 0 ;i < bag.length; i++)
		{
			if(bag[i] != null && bag[i].kind == kind &&  frameIndex == bag[i].frameIndex)
				amount += bag[i].count;
		}
		return amount;
	}
	
	/**
	 * Grows the main bag by steps*6 slots and keeps the old contents at the front. For example, 12
	 * slots with steps 1 become 18.
	 */
	public static void expandBag(int steps)
	{
		GameEvent[] temp = bag;
		GameEvent.bag = new GameEvent[totalSlots += steps * 6];
		// Growth uses the literal 6, not expandStep, which resetInventory sets to 12.
		System.arraycopy(temp, 0, bag, 0, temp.length);
	}
	
	public static void resetInventory()
	{
		// 12 slots are added to the base that GameWorld.loadGame has just read (0 without a global
		// store), so each new game starts with the same bag.
		expandStep = 12;
		totalSlots += expandStep;
		// Every item and gold counter is dropped together, so totals and partial-stack markers
		// match the empty slots.
		secondaryBag = new GameEvent[secondaryCapacity];
		bag = new GameEvent[totalSlots];
		equipped = new GameEvent[equipSlots];
		totalGold = 0;
		secondaryGold = 0;
		partialFill = 0;
		secondaryPartial = 0;
	}
	
	/**
	 * Checks the main bag only, like countEmptySlots.
	 */
	public static boolean isBagFull()
	{
		boolean full = true;
		for(int i = 0; i < bag.length; i++)
		{
			if(bag[i] == null)
			{
				full = false;
				break;
			}
		}
		return full;
	}
	
	public static int countEmptySlots()
	{
		int count = 0;
		for(int i = 0; i < bag.length; i++)
		{
			if(bag[i] == null)
				count++;
		}
		return count;
	}
	
	public static void sortBag()
	{
		//规整 (从尾部到头部到规整)
		int empty = 2;
		//留出订单栏
		//非金钱物品数量
		int interval = 2;
		// Slots 0 and 1 are never touched. Each item from the end fills the first hole at index 2
		// or later, so holes close but the order can change.
		for(int i = bag.length - 1; i >= empty; i--)
		{
			if(bag[i] != null)
			{
				for(int j = empty; j < i; j++)
				{
					if(bag[j] == null)
					{
						bag[j] = bag[i];
						bag[i] = null;
					}
				}
			}
		}
		
	 
		// Insertion sort by descending kind over the run from index 2 up to the first empty slot;
		// posi stops above 1 to keep the reserved slots fixed.
		for(int i = 3; i < bag.length && bag[i] != null && bag[i - 1] != null; i++)
		{
			if(bag[i].kind > bag[i - 1].kind)
			{
				GameEvent val = bag[i];
				//元素之前
				int posi = i - 1;
				while(posi > 1 && bag[posi] != null && bag[posi].kind < val.kind)
				{
					bag[posi + 1] = bag[posi];
					posi--;
				}
				//赋值
				bag[posi + 1] = val;
			}
		}      
		
		//排列金钱
		int keepInOrder = 2;
		boolean moved = false;
		// When slot 2 starts a run of gold stacks, the run is rotated behind the items after it;
		// if slot 2 holds anything else, nothing moves. Gold, gold, weapon, empty becomes weapon,
		// gold, gold.
		for(int i = 2; i < bag.length; i++)
		{
			if(bag[i] == null || i == bag.length - 1)
			{
				interval = i - keepInOrder;
				break;
			}
			if(!moved && bag[i].kind != 4)
			{
				keepInOrder = i;
				if(i == 2)
					break;
				moved = true;
			}
		}
		
		if(moved)
		{
			GameEvent[] temp = new GameEvent[keepInOrder - 2];
			for(int i = 0; i < temp.length; i++)
				temp[i] = bag[i + 2];
			
			for(int i = 0; i < interval ;i++)
			{
				//开头落入
				bag[i + 2] = bag[keepInOrder + i];
			}
			for(int i = 0; i < temp.length; i++)
				//尾部
				bag[interval + i + 2] = temp[i];
		}
		
		
		//同类型物品编号大的放在后面
		// Within one kind, items are ordered by rising frameIndex.
		for(int i = 3; i < bag.length && bag[i] != null && bag[i - 1] != null; i++)
		{
			if(bag[i].kind == bag[i - 1].kind && bag[i].frameIndex < bag[i - 1].frameIndex)
			{
				GameEvent val = bag[i];
				//元素之前
				int posi = i - 1;
				while(posi > 1 && bag[posi] != null && bag[posi].kind == val.kind && bag[posi].frameIndex > val.frameIndex)
				{
					bag[posi + 1] = bag[posi];
					posi--;
				}
				//赋值
				bag[posi + 1] = val;
			}
		}      
	}
	
	
	/**绘制*/
	public final void draw(int x, int y, int layer)
	{
		// Nothing is drawn until loadData has set animation.
		if(animation != null)
			animation.draw(x, y, 2000, null);
	}

	/**是否不生效果*/
	public static boolean noEffects;
}

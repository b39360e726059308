package unnamed;

import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Image;

// Keeps the game state and the sprites. Draws floating texts, sets the map label, and writes and
// reads the world, the game state and the entities to and from a record store.
public final class GameWorld extends Component implements ActionListener {

	public static int frameCounter;
	public static TileMap camera;
	private static byte cameraSpeed = 10;
	private static byte phase;
	private static short arrowX;
	private static short arrowY;
	private static Actor focusSprite;
	private static Screen currentDialog;
	private static Actor[] effectSprites;
	public static Enemy player;
	public static Vector npcList = new Vector();
	private static Vector buildingList = new Vector();
	private static Vector actors = new Vector();
	private static Vector effectList = new Vector();
	private static Vector animations = new Vector();
	private static Screen pendingScript;
	private static short boxId;
	private static boolean canAttack = true;
	private static Vector messages = new Vector();
	private static byte difficulty2;
	private static String lastMessage = "";
	private static short boundLeft;
	private static short boundTop;
	private static short boundRight;
	private static short boundBottom;
	private static boolean autoRun = true;
	private static boolean autoSaveOn = true;
	private static boolean exitRequested;
	static Vector annotations;
	private static Vector actionLog = new Vector();
	private static byte[] buffer = new byte[0];
	private static boolean autoSave = true;
	private static boolean canJump = true;
	private static boolean needRefresh;
	public static boolean dirty;
	private static boolean continuanceActive;
	private static Vector continuanceList;
	private boolean busy;
	public static Vector keyItems = new Vector();
	public static Vector flags = new Vector();
	private static short maxMp;
	public static boolean soundOn = true;
	private static short atk;
	private static short enemyNumTarget = -1;
	private static short lastItemIndex = -1;
	private static Enemy judgeEnemy;
	private static boolean gameOver;
	private static Screen cursorEffect;
	private byte bossPhase;
	private static Image backgroundImage;
	public static byte[] keyStates = new byte[4];
	public static byte[] buttonStates = new byte[4];
	private short buttonY;
	private int startX;
	private int startY;
	private static RecordStoreStream dialogScript = null;
	private static String recordKeyPrefix = "record" + GameWorld.saveSuffix;
	private static String mapName;
	private static String mapName2 = "地图";
	private static short dialogX;
	private static short dialogY;
	private static byte currentTab;
	private static boolean locked;
	public static String[] levelMessages = {"", "", "", ""};
	private static byte[][] attackTimers;

	// Each text in actionLog has a countdown in buffer: it is drawn once the countdown reaches 0
	// and removed once it drops below -20.
	private static void drawFloatingTexts(final int x, final int y) {
		// actionLog and buffer are parallel: buffer[i] is the countdown for the text at actionLog
		// index i, so the two must always be added to and removed from together.
		int size = actionLog.size();
		// Walks from the last entry down so that removing index i never shifts an entry this loop
		// has yet to visit.
		for (int i = size - 1; i >= 0; --i) {
			final byte[] buffer = GameWorld.buffer;
			final int n = i;
			// Every call ticks the countdown down by one, whether or not the text is drawn yet.
			--buffer[n];
			if (GameWorld.buffer[i] <= 0) {
				final String text;
				// Each line sits fontHeight + 2 pixels above the one before it. The first call
				// draws the shadow colour one pixel lower and one pixel to the right of the white
				// text drawn next.
				SpriteRenderer.queueText(text = (String) actionLog.elementAt(i), x, y + 1
						- (MainCanvas.fontHeight + 2) * i, 24, 3551178, 2000);
				SpriteRenderer.queueText(text, x - 1, y - (MainCanvas.fontHeight + 2) * i, 24,
						16777215, 2000);
				// A text stays on screen for about 20 calls after its countdown first reaches 0.
				// It is removed once the countdown passes -20.
				if (GameWorld.buffer[i] < -20) {
					actionLog.removeElementAt(i);
					final byte[] oldBuffer = GameWorld.buffer;
					// Shrinks the countdown array by one to match the removal from actionLog. For
					// example, with length 3 and i = 1 the new length is 2: old[0] is copied to
					// new[0], then old[2] is copied to new[1] (count 2 - 1 = 1).
					GameWorld.buffer = new byte[GameWorld.buffer.length - 1];
					System.arraycopy(oldBuffer, 0, GameWorld.buffer, 0, i);
					System.arraycopy(oldBuffer, i + 1, GameWorld.buffer, i,
							GameWorld.buffer.length - i);
				}
			}
		}
	}

	public static void unload() {
		if (GameWorld.camera != null) {
			GameWorld.camera.release();
			GameWorld.camera = null;
		}
		// The camera is released and cleared before the shared state is reset, so anything run
		// during the reset sees no camera.
		resetState();
		SpriteRenderer.clearQueue();
	}

	private static void centerViewOnActor() {
		if (GameWorld.player == null) {
			return;
		}
		// Puts the player in the middle of the screen, then clamps the scroll to the map bounds.
		// For example, with posX 50, a canvas width of 240 and boundLeft 0, the left edge becomes
		// max(50 - 120, 0) = 0.
		final int n = GameWorld.player.posX - MainCanvas.canvasWidth / 2;
		final int n2 = GameWorld.player.posY - MainCanvas.canvasHeight / 2;
		final int max = Math.max(n, GameWorld.boundLeft);
		final int max2 = Math.max(n2, GameWorld.boundTop);
		// The right and bottom clamps are applied after the left and top ones, so they win
		// whenever the bounded area is smaller than the canvas.
		final int min = Math.min(max, GameWorld.boundRight - MainCanvas.canvasWidth);
		final int min2 = Math.min(max2, GameWorld.boundBottom - MainCanvas.canvasHeight);
		GameWorld.camera.setScroll(min, min2);
		GameWorld.phase = 2;
		GameWorld.focusSprite = GameWorld.player;
	}

	private static void setMapLabel(final String mapName2) {
		GameWorld.mapName2 = mapName2;
		GameWorld.dialogX = 0;
		GameWorld.dialogY = 0;
		GameWorld.currentTab = 0;
		GameWorld.locked = true;
		mapName2.equals("王城");
	}

	/**
	 * Writes save slot n. n is also used as an index into levelMessages, so it must be 0 to 3.
	 */
	public static void saveGame(final int n) {
		GameWorld.dialogScript = new RecordStoreStream();
		// The old store is deleted first so that records from an earlier save cannot remain after
		// the new data.
		RecordStoreStream.deleteStore(String.valueOf(GameWorld.recordKeyPrefix) + n);
		GameWorld.dialogScript.open(String.valueOf(GameWorld.recordKeyPrefix) + n, 6);
		// The write order here is the save format. Any reader must consume the game state, then
		// the world data, then the trailing fields below, in exactly this sequence.
		writeGameState(GameWorld.dialogScript);
		writeWorldData(GameWorld.dialogScript);
		try {
			GameWorld.dialogScript.writeShort(Constants.saveVersion);
			// A single flag slot is used. It holds the saved music flag when music is enabled and
			// the sound flag otherwise, so a reader cannot tell which of the two it got.
			if (MainCanvas.musicEnabled) {
				GameWorld.dialogScript.writeBoolean(MainCanvas.savedMusicFlag);
			} else {
				GameWorld.dialogScript.writeBoolean(GameWorld.soundOn);
			}
			GameWorld.dialogScript.writeBoolean(continuanceActive);
			// The list entries are written only when the preceding flag is true. Each entry is
			// four shorts, and the count is written as one byte, so more than 255 entries would
			// not survive.
			if (continuanceActive) {
				final int size = GameWorld.continuanceList.size();
				GameWorld.dialogScript.writeByte(size);
				for (int i = 0; i < size; ++i) {
					final short[] array = (short[]) GameWorld.continuanceList.elementAt(i);
					GameWorld.dialogScript.writeShort(array[0]);
					GameWorld.dialogScript.writeShort(array[1]);
					GameWorld.dialogScript.writeShort(array[2]);
					GameWorld.dialogScript.writeShort(array[3]);
				}
			}
			GameWorld.dialogScript.writeByte(difficulty2);
			GameWorld.dialogScript.writeShort(MainCanvas.musicPath);
			GameWorld.dialogScript.writeBoolean(GameWorld.gameOver);
			GameWorld.dialogScript.writeShort(GameWorld.maxMp);
			GameWorld.dialogScript.writeBoolean(dirty);
			GameWorld.dialogScript.writeBoolean(autoRun);
			GameWorld.dialogScript.writeShort(PopupPanel.slots.length);
			for (int j = 0; j < PopupPanel.slots.length; ++j) {
				// A presence byte comes before each slot, so empty slots take one byte and the
				// slot count stays fixed.
				if (PopupPanel.slots[j] == null) {
					GameWorld.dialogScript.writeBoolean(false);
				} else {
					GameWorld.dialogScript.writeBoolean(true);
					GameWorld.dialogScript.writeByte(PopupPanel.slots[j].id);
					GameWorld.dialogScript.writeByte(PopupPanel.slots[j].level);
					GameWorld.dialogScript.writeShort(PopupPanel.slots[j].hp);
					GameWorld.dialogScript.writeShort(PopupPanel.slots[j].mp);
					GameWorld.dialogScript.writeByte(PopupPanel.slots[j].x);
					GameWorld.dialogScript.writeByte(PopupPanel.slots[j].y);
					GameWorld.dialogScript.writeByte(PopupPanel.slots[j].dir);
					GameWorld.dialogScript.writeByte(PopupPanel.slots[j].frame);
					GameWorld.dialogScript.writeShort(PopupPanel.slots[j].state);
					GameWorld.dialogScript.writeShort(PopupPanel.slots[j].extra);
					GameWorld.dialogScript.writeShort(PopupPanel.slots[j].params.length);
					for (int k = 0; k < PopupPanel.slots[j].params.length; ++k) {
						GameWorld.dialogScript.writeShort(PopupPanel.slots[j].params[k]);
					}
					GameWorld.dialogScript.writeByte(PopupPanel.slots[j].tx);
					GameWorld.dialogScript.writeByte(PopupPanel.slots[j].ty);
				}
			}
			GameWorld.dialogScript.writeInt(GameWorld.frameCounter);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		// The slot label is built from the player level and the map label.
		GameWorld.levelMessages[n] = "等级 " + GameWorld.player.level + "/n" + GameWorld.mapName2;
		GameWorld.dialogScript.close();
		onGameSaved();
	}

	/**
	 * Only opens the store here and switches to phase 0 with this view on top. It returns false,
	 * and shows a message, when slot n has no store.
	 */
	public final boolean loadGame(final int n) {
		boolean b;
		if (b = (GameWorld.dialogScript = new RecordStoreStream()).open(GameWorld.recordKeyPrefix
				+ n, 1)) {
			// dirty is cleared before the view is shown, so the newly opened game starts
			// unmodified.
			GameWorld.dirty = false;
			RecordStoreStream.evictCached("event");
			MainCanvas.resetViewList();
			PopupPanel.panelOpen = true;
			this.bossPhase = 2;
			setPhase(0);
			MainCanvas.showViewOnTop(this);
		} else {
			MainCanvas.showMessage("没有存档");
		}
		return b;
	}

	private static void writeWorldData(
			final RecordStoreStream recordStoreStream) {
		try {
			// No count is written for playerEvents. The reader relies on GameEvent.maxPlayerEvents
			// being equal to the array length used when saving.
			for (int i = 0; i < GameEvent.playerEvents.length; ++i) {
				if (GameEvent.playerEvents[i] == null) {
					recordStoreStream.writeByte(0);
				} else {
					recordStoreStream.writeByte(1);
					recordStoreStream.writeByte(GameEvent.playerEvents[i].kind);
					recordStoreStream.writeShort(GameEvent.playerEvents[i].id);
					// This filler byte is read back as the third argument of GameEvent.create, so
					// it must stay in place.
					recordStoreStream.writeByte(0);
					if (GameEvent.playerEvents[i].kind == 0) {
						for (int j = 0; j < GameEvent.playerEvents[i].params.length; ++j) {
							recordStoreStream
									.writeShort(GameEvent.playerEvents[i].params[j]);
						}
						recordStoreStream.writeShort(GameEvent.playerEvents[i].p1);
						recordStoreStream.writeShort(GameEvent.playerEvents[i].p2);
					} else if (GameEvent.playerEvents[i].kind == 1) {
						recordStoreStream.writeShort(GameEvent.playerEvents[i].param);
					}
				}
			}
			recordStoreStream.writeByte(GameEvent.playerEventCount);
			final int length = GameEvent.mapEvents.length;
			recordStoreStream.writeShort(length);
			for (int k = 0; k < length; ++k) {
				if (GameEvent.mapEvents[k] == null) {
					recordStoreStream.writeByte(0);
				} else {
					recordStoreStream.writeByte(1);
					recordStoreStream.writeByte(GameEvent.mapEvents[k].kind);
					recordStoreStream.writeShort(GameEvent.mapEvents[k].id);
					if (GameEvent.mapEvents[k].kind == 4) {
						recordStoreStream.writeInt(GameEvent.mapEvents[k].value);
					} else {
						recordStoreStream.writeInt(0);
					}
					if (GameEvent.mapEvents[k].kind == 0) {
						for (int l = 0; l < GameEvent.mapEvents[k].params.length; ++l) {
							recordStoreStream.writeShort(GameEvent.mapEvents[k].params[l]);
						}
					} else if (GameEvent.mapEvents[k].kind == 1) {
						recordStoreStream.writeShort(GameEvent.mapEvents[k].param);
					}
					recordStoreStream.writeByte(GameEvent.mapEvents[k].flag);
				}
			}
			recordStoreStream.writeInt(GameEvent.stageSeedA);
			recordStoreStream.writeInt(GameEvent.stageSeedB);
			final int length2 = GameEvent.worldEvents.length;
			recordStoreStream.writeShort(length2);
			for (int n = 0; n < length2; ++n) {
				if (GameEvent.worldEvents[n] == null) {
					recordStoreStream.writeByte(0);
				} else {
					recordStoreStream.writeByte(1);
					recordStoreStream.writeByte(GameEvent.worldEvents[n].kind);
					recordStoreStream.writeShort(GameEvent.worldEvents[n].id);
					if (GameEvent.worldEvents[n].kind == 4) {
						recordStoreStream.writeInt(GameEvent.worldEvents[n].value);
					} else {
						recordStoreStream.writeInt(0);
					}
					if (GameEvent.worldEvents[n].kind == 0) {
						for (int n2 = 0; n2 < GameEvent.worldEvents[n].params.length; ++n2) {
							recordStoreStream.writeShort(GameEvent.worldEvents[n].params[n2]);
						}
					} else if (GameEvent.worldEvents[n].kind == 1) {
						recordStoreStream.writeShort(GameEvent.worldEvents[n].param);
					}
					recordStoreStream.writeByte(GameEvent.worldEvents[n].flag);
				}
			}
			recordStoreStream.writeInt(GameEvent.stageTagA);
			recordStoreStream.writeInt(GameEvent.stageTagB);
		} catch (Exception ex) {
		}
	}

	private static void readWorldData(
			final RecordStoreStream recordStoreStream) {
		try {
			GameEvent.playerEvents = new GameEvent[GameEvent.maxPlayerEvents];
			for (int i = 0; i < GameEvent.playerEvents.length; ++i) {
				if (recordStoreStream.readByte() == 1) {
					GameEvent.playerEvents[i] = GameEvent.create(recordStoreStream.readByte(),
							recordStoreStream.readShort(), recordStoreStream.readByte());
					if (GameEvent.playerEvents[i].kind == 0) {
						for (int j = 0; j < GameEvent.playerEvents[i].params.length; ++j) {
							GameEvent.playerEvents[i].params[j] = recordStoreStream.readShort();
						}
						GameEvent.playerEvents[i].p1 = recordStoreStream.readShort();
						GameEvent.playerEvents[i].p2 = recordStoreStream.readShort();
					} else if (GameEvent.playerEvents[i].kind == 1) {
						GameEvent.playerEvents[i].param = recordStoreStream.readShort();
					}
				}
			}
			GameEvent.playerEventCount = recordStoreStream.readByte();
			// eventCounter grows by playerEventCount on every load, and the sum sizes the new
			// mapEvents array.
			GameEvent.mapEvents = new GameEvent[GameEvent.eventCounter += GameEvent.playerEventCount];
			// The saved count is used as the loop bound. If it exceeds the array size, the loop
			// throws, and the catch ends the rest of this read.
			final short short1 = recordStoreStream.readShort();
			for (int k = 0; k < short1; ++k) {
				if (recordStoreStream.readByte() == 1) {
					GameEvent.mapEvents[k] = GameEvent.create(recordStoreStream.readByte(),
							recordStoreStream.readShort(), recordStoreStream.readInt());
					if (GameEvent.mapEvents[k].kind == 0) {
						for (int l = 0; l < GameEvent.mapEvents[k].params.length; ++l) {
							GameEvent.mapEvents[k].params[l] = recordStoreStream.readShort();
						}
					} else if (GameEvent.mapEvents[k].kind == 1) {
						GameEvent.mapEvents[k].param = recordStoreStream.readShort();
					}
					GameEvent.mapEvents[k].flag = recordStoreStream.readByte();
				}
			}
			GameEvent.stageSeedA = recordStoreStream.readInt();
			GameEvent.stageSeedB = recordStoreStream.readInt();
			// worldEvents is always sized by maxWorldEvents, not by the saved count. Slots past
			// the saved count are left null.
			GameEvent.worldEvents = new GameEvent[GameEvent.maxWorldEvents];
			final short short2 = recordStoreStream.readShort();
			for (int n = 0; n < short2; ++n) {
				if (recordStoreStream.readByte() == 1) {
					GameEvent.worldEvents[n] = GameEvent.create(recordStoreStream.readByte(),
							recordStoreStream.readShort(), recordStoreStream.readInt());
					if (GameEvent.worldEvents[n].kind == 0) {
						for (int n2 = 0; n2 < GameEvent.worldEvents[n].params.length; ++n2) {
							GameEvent.worldEvents[n].params[n2] = recordStoreStream.readShort();
						}
					} else if (GameEvent.worldEvents[n].kind == 1) {
						GameEvent.worldEvents[n].param = recordStoreStream.readShort();
					}
					GameEvent.worldEvents[n].flag = recordStoreStream.readByte();
				}
			}
			GameEvent.stageTagA = recordStoreStream.readInt();
			GameEvent.stageTagB = recordStoreStream.readInt();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static void writeGameState(
			final RecordStoreStream recordStoreStream) {
		try {
			recordStoreStream.writeBoolean(canJump);
			recordStoreStream.writeUTF(mapName);
			recordStoreStream.writeUTF(mapName2);
			recordStoreStream.writeShort(boundLeft);
			recordStoreStream.writeShort(boundTop);
			recordStoreStream.writeShort(boundRight);
			recordStoreStream.writeShort(boundBottom);
			recordStoreStream.writeShort(player.posX);
			recordStoreStream.writeShort(player.posY);
			recordStoreStream.writeByte(player.direction);
			recordStoreStream.writeBoolean(player.flipped);
			// Each inner block catches its own exception, so a failure here is logged and writing
			// continues with the next block at whatever point the stream had reached.
			try {
				recordStoreStream.writeUTF(player.enemyName);
				recordStoreStream.writeShort(player.level);
				recordStoreStream.writeInt(player.expPoints);
				recordStoreStream.writeShort(player.maxHp);
				recordStoreStream.writeShort(player.hp);
				recordStoreStream.writeShort(player.maxMp);
				recordStoreStream.writeShort(player.mp);
				recordStoreStream.writeShort(player.hitX);
				recordStoreStream.writeShort(player.hitY);
				recordStoreStream.writeShort(player.attackDelay);
				recordStoreStream.writeShort(player.attackRange);
				recordStoreStream.writeShort(player.hitWidth);
				recordStoreStream.writeShort(player.hitHeight);
				recordStoreStream.writeShort(player.strength);
				recordStoreStream.writeShort(player.agility);
				recordStoreStream.writeShort(player.intellect);
				recordStoreStream.writeShort(player.stamina);
				recordStoreStream.writeShort(player.luck);
				recordStoreStream.writeShort(player.critRate);
				recordStoreStream.writeBoolean(player.canAct);
				recordStoreStream.writeBoolean(PopupPanel.panelFlag);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			try {
				final int length = LabelStore.labels.length;
				recordStoreStream.writeShort(length);
				for (int i = 0; i < length; ++i) {
					recordStoreStream.writeShort(LabelStore.labels[i]);
				}
				final int length2 = LabelStore.boxLabels.length;
				recordStoreStream.writeShort(length2);
				for (int j = 0; j < length2; ++j) {
					recordStoreStream.writeByte(LabelStore.boxLabels[j]);
				}
				final int size = keyItems.size();
				// The mission and flag counts are written as single bytes, and each flag value is
				// cut to one byte.
				recordStoreStream.writeByte(size);
				for (int k = 0; k < size; ++k) {
					final Mission mission = (Mission) keyItems.elementAt(k);
					recordStoreStream.writeByte(mission.taskId);
					recordStoreStream.writeShort(mission.taskX);
					recordStoreStream.writeShort(mission.taskY);
					recordStoreStream.writeShort(mission.taskType);
					recordStoreStream.writeByte(mission.conditionCount);
					recordStoreStream.writeByte(mission.actionCount);
					recordStoreStream.writeByte(mission.targetId);
					recordStoreStream.writeShort(mission.progress);
					recordStoreStream.writeBoolean(mission.done);
					recordStoreStream.writeShort(mission.timeLimit);
					// Each condition writes its parameter length as a byte, then that many bytes,
					// then one condition value and one action value. All of these arrays are
					// indexed by conditionCount.
					if (mission.conditionCount > 0) {
						for (int l = 0; l < mission.conditionCount; ++l) {
							recordStoreStream.writeByte(mission.conditionParams[l].length);
							for (int n = 0; n < mission.conditionParams[l].length; ++n) {
								recordStoreStream.writeByte(mission.conditionParams[l][n]);
							}
							recordStoreStream.writeByte(mission.conditionValues[l]);
							recordStoreStream.writeByte(mission.actionValues[l]);
						}
					}
					if (mission.actionCount > 0) {
						for (int n2 = 0; n2 < mission.actionCount; ++n2) {
							recordStoreStream.writeByte(mission.actionIds[n2]);
							recordStoreStream.writeByte(mission.actionArgs[n2]);
							recordStoreStream.writeByte(mission.actionExtras[n2]);
						}
					}
					recordStoreStream.writeByte(mission.repeatCount);
				}
				final int size2 = flags.size();
				recordStoreStream.writeByte(size2);
				for (int n3 = 0; n3 < size2; ++n3) {
					recordStoreStream.writeByte(((Integer) flags.elementAt(n3)).intValue());
				}
			} catch (Exception ex2) {
				ex2.printStackTrace();
			}
			// The entities are written in the middle of the game state, not after the world data,
			// so a reader must read them at this same point.
			writeEntities(recordStoreStream);
			recordStoreStream.writeBoolean(exitRequested);
			recordStoreStream.writeBoolean(autoSaveOn);
			recordStoreStream.writeBoolean(autoSave);
			recordStoreStream.writeBoolean(canAttack);
			recordStoreStream.writeBoolean(PopupPanel.panelOpen);
			for (int n4 = 0; n4 < GameWorld.keyStates.length; ++n4) {
				recordStoreStream.writeByte(GameWorld.keyStates[n4]);
				recordStoreStream.writeByte(GameWorld.buttonStates[n4]);
			}
			recordStoreStream.writeShort(atk);
			recordStoreStream.writeShort(GameWorld.enemyNumTarget);
			recordStoreStream.writeShort(lastItemIndex);
			// A presence flag comes first. The short after it appears only when the flag is true.
			if (GameWorld.judgeEnemy == null) {
				recordStoreStream.writeBoolean(false);
			} else {
				recordStoreStream.writeBoolean(true);
				recordStoreStream.writeShort(GameWorld.judgeEnemy.frameIndex);
			}
			if (GameWorld.cursorEffect == null) {
				recordStoreStream.writeBoolean(false);
			} else {
				recordStoreStream.writeBoolean(true);
				recordStoreStream.writeShort(GameWorld.cursorEffect.screenId);
			}
		} catch (Exception ex3) {
			ex3.printStackTrace();
		}
	}

	/**
	 * Builds the player sprite and records its starting hp and mp in startX and startY.
	 */
	public final void initActor() {
		final Enemy enemy = new Enemy(this);
		enemy.frameCount = 10;
		enemy.spriteHeight = 20;
		enemy.animation = SpriteRenderer.getKSprite("/actor1.sprite", "/actor1.png");
		enemy.setAuxSprite(SpriteRenderer.getKSprite("/effect.sprite", "effect"));
		enemy.loadActor();
		player = enemy;
		this.startX = enemy.hp;
		this.startY = enemy.mp;
	}

	/**
	 * Reads start at the player name. Everything that writeGameState puts before the name must
	 * already have been read from the stream.
	 */
	private static void readGameState(
			final RecordStoreStream recordStoreStream) {
		try {
			GameWorld.player.enemyName = recordStoreStream.readUTF();
			GameWorld.player.level = recordStoreStream.readShort();
			GameWorld.player.expPoints = recordStoreStream.readInt();
			GameWorld.player.maxHp = recordStoreStream.readShort();
			GameWorld.player.hp = recordStoreStream.readShort();
			GameWorld.player.maxMp = recordStoreStream.readShort();
			GameWorld.player.mp = recordStoreStream.readShort();
			GameWorld.player.hitX = recordStoreStream.readShort();
			GameWorld.player.hitY = recordStoreStream.readShort();
			GameWorld.player.attackDelay = recordStoreStream.readShort();
			GameWorld.player.attackRange = recordStoreStream.readShort();
			GameWorld.player.hitWidth = recordStoreStream.readShort();
			GameWorld.player.hitHeight = recordStoreStream.readShort();
			GameWorld.player.strength = recordStoreStream.readShort();
			GameWorld.player.agility = recordStoreStream.readShort();
			GameWorld.player.intellect = recordStoreStream.readShort();
			GameWorld.player.stamina = recordStoreStream.readShort();
			GameWorld.player.luck = recordStoreStream.readShort();
			GameWorld.player.critRate = recordStoreStream.readShort();
			GameWorld.player.canAct = recordStoreStream.readBoolean();
			SpriteRenderer.loadPackedImage(GameWorld.player.auxSprite.spriteName);
			SpriteRenderer.loadPng(GameWorld.player.auxSprite.spriteName);
			SpriteRenderer.getSprite(GameWorld.player.auxSprite.spriteName);
			// Sets action 4 first and then re-applies the animation's current action.
			GameWorld.player.setAction(4);
			GameWorld.player.setAction(GameWorld.player.animation.getCurrentAction());
			PopupPanel.panelFlag = recordStoreStream.readBoolean();
		} catch (Exception ex) {
		}
	}

	private static void writeEntities(final RecordStoreStream recordStoreStream) {
		try {
			final int size = GameWorld.npcList.size();
			recordStoreStream.writeShort(size);
			for (int i = 0; i < size; ++i) {
				final Npc npc = (Npc) GameWorld.npcList.elementAt(i);
				recordStoreStream.writeShort(npc.frameIndex);
				recordStoreStream.writeShort(npc.npcType);
				recordStoreStream.writeShort(npc.animation.animX);
				recordStoreStream.writeShort(npc.animation.animY);
				recordStoreStream.writeByte(npc.animation.getCurrentAction());
				recordStoreStream.writeByte(npc.direction);
				recordStoreStream.writeShort(npc.spriteHeight);
				recordStoreStream.writeShort(npc.frameCount);
				// A talking NPC saves rawX and rawY instead of posX and posY, so its saved
				// position is the raw one.
				if (npc.talking) {
					recordStoreStream.writeShort(npc.rawX);
					recordStoreStream.writeShort(npc.rawY);
				} else {
					recordStoreStream.writeShort(npc.posX);
					recordStoreStream.writeShort(npc.posY);
				}
				recordStoreStream.writeByte(npc.waitTime);
				recordStoreStream.writeByte(npc.stepLimit);
				recordStoreStream.writeBoolean(npc.talking);
				if (npc.talking) {
					final int length = npc.lines.length;
					recordStoreStream.writeByte(length);
					for (int j = 0; j < length; ++j) {
						// texts holds pairs of entries: the string at 2j and a byte array at 2j +
						// 1. The number of pairs comes from lines.length.
						recordStoreStream.writeUTF((String) npc.texts.elementAt(j << 1));
						recordStoreStream.writeByte(npc.lines[j]);
						final byte[] array = (byte[]) npc.texts.elementAt((j << 1) + 1);
						recordStoreStream.writeByte(array.length);
						for (int k = 0; k < array.length; ++k) {
							recordStoreStream.writeByte(array[k]);
						}
					}
				}
				recordStoreStream.writeBoolean(npc.enabled);
				recordStoreStream.writeShort(npc.pathIndex);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			final int size2 = actors.size();
			recordStoreStream.writeShort(size2);
			for (int n = 0; n < size2; ++n) {
				final Enemy enemy = (Enemy) actors.elementAt(n);
				// Full details are written only for enemies that are not visible. A visible enemy
				// is saved as its flag alone.
				recordStoreStream.writeBoolean(enemy.visible);
				if (!enemy.visible) {
					recordStoreStream.writeShort(enemy.frameIndex);
					recordStoreStream.writeByte(enemy.direction);
					recordStoreStream.writeShort(enemy.rawX);
					recordStoreStream.writeShort(enemy.rawY);
					recordStoreStream.writeByte(enemy.animation.getCurrentAction());
					recordStoreStream.writeByte(enemy.atkLevel);
					recordStoreStream.writeByte(enemy.defLevel);
					recordStoreStream.writeByte(enemy.spdLevel);
					recordStoreStream.writeByte(enemy.summonId);
					recordStoreStream.writeByte(enemy.skillLevel);
				}
			}
		} catch (Exception ex2) {
			ex2.printStackTrace();
		}
		try {
			final int size3 = buildingList.size();
			recordStoreStream.writeShort(size3);
			for (int n2 = 0; n2 < size3; ++n2) {
				final TileData tileData = (TileData) buildingList.elementAt(n2);
				// A removed tile is saved as its flag alone. The fields after it exist only when
				// the tile is not removed.
				recordStoreStream.writeBoolean(tileData.removed);
				if (!tileData.removed) {
					recordStoreStream.writeShort(tileData.id);
					recordStoreStream.writeByte(tileData.type);
					recordStoreStream.writeShort(tileData.level);
					recordStoreStream.writeShort(tileData.x);
					recordStoreStream.writeShort(tileData.y);
					recordStoreStream.writeShort(tileData.sprite.animX);
					recordStoreStream.writeShort(tileData.sprite.animY);
					recordStoreStream.writeShort(tileData.sprite.getCurrentAction());
					recordStoreStream.writeShort(tileData.state);
				}
			}
		} catch (Exception ex3) {
			ex3.printStackTrace();
		}
		try {
			recordStoreStream.writeUTF(lastMessage);
			final int size4 = messages.size();
			// messages is stored in groups of four: a string, two ints and a string. The count
			// written is the number of groups, so any partial group left at the end is dropped.
			recordStoreStream.writeShort(size4 / 4);
			for (int n3 = 0; n3 < size4; n3 += 4) {
				recordStoreStream.writeUTF((String) messages.elementAt(n3));
				recordStoreStream.writeShort((int) messages.elementAt(n3 + 1));
				recordStoreStream.writeShort((int) messages.elementAt(n3 + 2));
				recordStoreStream.writeUTF((String) messages.elementAt(n3 + 3));
			}
		} catch (Exception ex4) {
			ex4.printStackTrace();
		}
		try {
			final int size5 = effectList.size();
			recordStoreStream.writeShort(size5);
			for (int n4 = 0; n4 < size5; ++n4) {
				final Actor actor = (Actor) effectList.elementAt(n4);
				// Each effect is written as x, y, then a frame byte. readPendingEffects reads the
				// entries back in that order.
				recordStoreStream.writeShort(actor.posX);
				recordStoreStream.writeShort(actor.posY);
				recordStoreStream.writeByte(actor.frameIndex);
			}
		} catch (Exception ex5) {
			ex5.printStackTrace();
		}
	}

	/**
	 * Reads the effect list written at the end of writeEntities. It passes the frame byte first,
	 * then y, then x, to addMonster.
	 */
	private void readPendingEffects() {
		try {
			final short short1 = GameWorld.dialogScript.readShort();
			for (int i = 0; i < short1; ++i) {
				final short short2 = GameWorld.dialogScript.readShort();
				final short short3 = GameWorld.dialogScript.readShort();
				this.addMonster(GameWorld.dialogScript.readByte(), short3, short2);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}

/*
 * Runs a two-hero turn-based role-playing game on a full-screen canvas. The constructor's thread
 * plays the intro, then loops over the last pressed key. It sends each key by screenState to the
 * map, battle or menu handlers and paces itself with frameWait, while paint draws the screen that
 * screenState and uiState select. Chapters come from TileMap layers, whose scripted events
 * tryTriggers matches and runScript steps through. Party data sits in shared static arrays (stats
 * in ten-value blocks, items, equipment, skills and flags); battles change it through loadStage,
 * applyAttack and endBattle, and saveGame and loadGame copy it to a record store.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RpgCanvas extends FullCanvas
    implements Runnable, UiConstants {

  /**
   * Set to 1 at the end of loadMap so drawLoading may switch to the game once its bar is long
   * enough; handleInput clears it when the first game key is handled.
   */
  private byte loadPhase;
  /**
   * Set by endBattle after a loss; paint then overlays the defeat message, and the next confirm on
   * the result panel returns to the main menu.
   */
  private boolean defeated = false;
  /**
   * Raised when a chosen battle skill costs more spirit than the hero has; drawBattle shows the
   * warning and the next key only clears it.
   */
  private boolean manaLow = false;
  private static final boolean debugMode = false;
  /**
   * Number of full-width characters per dialogue line, worked out in the constructor from the
   * font; each dialogue page holds two such lines.
   */
  public static byte lineChars;
  private String[] labels;
  private String[] errorLines = {};
  private Image menuBackground;
  /**
   * One TileMap per layer of the current chapter, rebuilt by loadMap; layerIndex selects the layer
   * the hero stands on.
   */
  private static TileMap[] mapLayers;
  private static byte layerIndex;
  static ImageBank manBank;
  private static ImageBank enemyBank;
  /**
   * Hero tile position on the current layer; checkpointX and checkpointY trail it and only match
   * it once a step or a scripted move has finished.
   */
  byte heroX;
  byte heroY;
  static byte checkpointX;
  static byte checkpointY;
  /**
   * Facing and step pose: the even values 0, 2, 4 and 6 stand left, up, right and down, and the
   * odd value one above each is the mid-step frame shown while moving.
   */
  static byte heroDir;
  private static byte layerCount;
  /**
   * Tile the hero faced when fire was last pressed; condition kind 3 compares against it, and -1
   * means no tile.
   */
  private static byte targetX;
  private static byte targetY;
  /**
   * Enemy id of the battle just won, compared by condition kind 5; reset to -1 whenever an event
   * starts or a map loads.
   */
  private static byte triggerId;
  private static String questText;
  static byte lastAnchorX;
  static byte lastAnchorY;
  static byte cachedLayer;
  /**
   * True right after entering a map or layer, which lets handleInput run once without a key so
   * that entry events (condition kind 1) can fire.
   */
  private static boolean firstFrame;
  private static final int uiMap = 0;
  private static final int uiPauseMenu = 1;
  private static final int uiCharacterMenu = 2;
  private static final int uiStats = 3;
  private static final int uiItems = 4;
  private static final int uiItemUse = 5;
  private static final int uiMagic = 6;
  private static final int uiMagicTarget = 7;
  private static final int uiQuest = 8;
  private static final int uiShop = 9;
  private static final int uiItemInfo = 10;
  private static final int uiEquipment = 11;
  /**
   * Which overlay the map screen shows, one of the ui constants above; handleGameKey and drawGame
   * both switch on it.
   */
  private static byte uiState;
  /**
   * Index of the event whose script is running, or -1 when there is none; while it is set, map
   * keys only advance the script.
   */
  byte activeEvent;
  /**
   * Position inside eventActions[activeEvent]; runScript advances it and leaves it on the action
   * that waits for a key.
   */
  static byte eventStep;
  private static byte partySize;
  /**
   * Shared small counter: the page within a dialogue action, and in the item-use screen the chosen
   * hero (0 or 1).
   */
  static byte scriptSubIndex;
  /**
   * Ten shorts per combatant: hero 0 at 0-9, hero 1 at 10-19, the enemy at 20-29, then each hero's
   * experience at 30 and 31. Within a block, 0 is the level, 1 and 2 the maximum and current life,
   * 3 and 4 the maximum and current spirit, 5 attack, 6 defense, 7 and 8 the pair used by spell
   * damage, and 9 agility.
   */
  private static short[] stats = new short[32];
  /**
   * Steps since the last encounter. It is set to -5 after a fight or teleport, and since -5 to 5
   * all give 0 when divided by 6, eleven steps pass before an encounter becomes possible.
   */
  private static byte stepCounter = 0;
  /**
   * Starting values for stats 0-19, copied by resetState; both heroes begin at level 10.
   */
  private static short[] defaultStats = {10, 200, 200, 120, 120, 10, 10,
      80, 10, 10, 10, 110, 110, 110, 110, 125, 20, 115, 10, 25};
  /**
   * Cursor in the current menu. In the pause menu the values -1, -2 and -3 stand for the saving,
   * saved and save-failed messages, and in the shop screen it holds the shop category.
   */
  private static byte menuCursor;
  private static byte itemCursor;
  static byte chapter;
  private static final byte maxCursor = 4;
  private static byte selectedItem;
  private static byte subCursor;
  private static byte autosaving;
  private static byte confirmMode;
  private static byte pendingItem;
  private static byte mainMenuIndex;
  /**
   * Non-zero while a screen wipe plays; paint then calls drawGrid, which blacks out 2 *
   * waitCounter pixel rows of every 8-pixel band.
   */
  private static byte waitCounter = 0;
  /**
   * Story flags, set by script action 2 and tested by condition kind 4; loadMap clears 10 and
   * above, and resetState clears 0-9.
   */
  private static boolean[] flags = new boolean[64];
  /**
   * Owned count per item id; item ids also index itemNames, itemDescriptions, itemPrices and
   * packedStats.
   */
  private static byte[] itemCounts = new byte[32];
  /**
   * Equipped item ids: slots 0-2 hold the weapon, body and accessory of hero 0, slots 3-5 the same
   * for hero 1, and 0 means nothing is worn.
   */
  private static byte[] equipment = new byte[6];
  static boolean spareFlag = true;
  private static short money;
  private static byte[] shopList;
  /**
   * A 1 marks a learned skill; ids 1-6 belong to the first hero and 7-13 to the second.
   */
  private static byte[] unlockedSkills = new byte[14];
  /**
   * Indexed by level in levelUp, where the ratio fib[level - 1] / fib[level] scales each gain to
   * roughly 0.62 of the plain level-based amount.
   */
  private static final short[] fibonacci = {1, 1, 2, 3, 5, 8, 13, 21, 34, 55,
      89, 144, 233, 377, 610, 987, 1597, 2584, 4181, 6765, 10946, 17711};
  /**
   * Inclusive item-id range per category: weapons 1-8, clothes 9-14, accessories 15-19 and
   * medicine 20-29, while index 4 (selling) spans every item.
   */
  private byte[] shopItemStart = {1, 9, 15, 20, 1};
  private byte[] shopItemEnd = {8, 14, 19, 29, 30};
  private String[] shopCategories = {"购买武器", "购买衣服", "购买饰品", "购买药草",
      "出售物品"};
  private static String[] itemNames = {"", "刀", "铜管", "木杖", "智虹杖", "银管",
      "圣火之杖", "金管", "圣母之仗", "布衣", "防弹衣 ", "连衣裙", "特种队防弹衣",
      "精神外衣", "精神斗衣", "项链", "灰色的水晶", "异型徽章", "封印之怪", "父亲的遗物",
      "草药", "绿草药", "生肉", "烤肉", "芳香剂", "浓香剂", "精神剂", "浓缩液",
      "白化物", "圣药"};
  private static String[] itemDescriptions = {"",
      "锈迹斑斑的铁管，攻击力+5", "纯铜打造，管很长，攻击力一般，攻击力+10",
      "木头做的杖，非常普通，攻击力+5", "智翁曾经用过的武器，杖身轻盈，适合女性。攻击力+10",
      "闪闪发光的银制管，攻击力+25   精神+10", "一把普通的杖，但是长时间和圣火放在一起，"
      + "吸收了圣火的精华，攻击力+30 精神+10", "发出金色光芒，对这个世界的怪物有特效，"
      + "是极好的攻击武器，攻击力+40，", "古代神奇部落制造的两把神奇之一，由国后使用，"
      + "使精神力物质化，是极好的攻击武器 攻击力+40，", "姐姐亲手缝制的衣服，防御力低，防御力+3",
      "军用防弹衣，效果一般，防御力+15", "普通的衣服，女士专用，防御力+3",
      "特种部队用过的防弹衣，非常结实，防御力+13", "将精神物质化，"
      + "提升防御力，攻击力，精神力，适合男孩子，防御力+25，魔防+10",
      "将精神物质化是一件非常好的防具，紧贴身体，能体现女孩的曲线美，防御力+35，" + " 敏捷+10",
      "从妈妈那里得到的纪念物品，防御力+5", "从小就带着，拥有神奇力量，成为众多人追击的目标，御捷+20",
      "异型头上的饰品，常金猎手实力的象征，防御+15",
      "封印妖怪的饰品，精神攻击+6 防御+20",
      "父亲留下的饰品，敏捷+15，精神攻击+10，防御+25", "一种草药，单人生命值+10",
      "一种绿色的草药，效果一般，单人生命+20", "食用品，单人生命+50",
      "美味的食用品品，单人生命全满", "医疗用品，单人精神值+10", "一种奇怪的香料制作，单人精神力+20",
      "精神药剂，能使人产生出巨大无比的精神力，单人精神力+40",
      "一种的浓缩品，可以说起死回生，单人精神力全满",
      "发出刺鼻的气味，刺激神经激发出人的潜能单人生命值+30，精神+30",
      "一种奇怪的药，药效超强，单人生命值全满，精神全满"};
  private String[] battleCommands = {"攻击", "法术", "物品", "逃跑"};
  private static String[] skillNames = {"", "蓄力攻击", "愤怒一击", "光枪攻击",
      "光枪爆射", "光枪辐射", "七色光枪", "神杖", "惊天仗", "凤凰仗", "神光", "圣光",
      "精神之光", "生命之光", "无根水", "寒冰诀", "叶舞术", "日月无光", "水淹七军",
      "三昧真火", "残金碎玉", "铁树开花", "天地无用", "铁树开花", "金光刃", "三昧真火",
      "土灵爪", "狂浪袭", "魔焰气"};
  /**
   * Buy price per item id; the sell list shows half of it.
   */
  private static short[] itemPrices = {0, 35, 200, 100, 200, 800, 1000, 600,
      1500, 50, 150, 240, 360, 800, 1200, 45, 90, 150, 400, 900, 20, 90, 200, 600,
      30, 120, 250, 500, 300, 1600};
  /**
   * Bonus words read by getItemStat, one per item id.
   */
  private static int[] packedStats = {0, 134217728, 335544320, 671088640,
      1006632960, 1677721600, 2013270016, 1342197760, -1140850688, 6291456,
      14680064, 27262976, 46137344, 63242240, 53452800, 4206592, 40960,
      19267584, 1097728, 1765376, 640, 1280, 3200, 4032, 10, 20, 40, 63, 1950,
      4095};
  private int loadProgress;
  private boolean blinkFlag;
  private boolean redrawNeeded = true;
  /**
   * Positions of the four battle command icons and the blinking cursor, a 2x2 grid indexed by
   * panelCursor: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right.
   */
  private int[] cursorXs = {12, 51, 12, 51};
  private int[] cursorYs = {167, 167, 188, 188};
  private int[] menuXs = {12, 50, 12, 50};
  private int[] menuYs = {166, 166, 187, 187};
  /**
   * The getFont arguments are the MIDP FACE_PROPORTIONAL, STYLE_PLAIN and SIZE_SMALL constants;
   * every text on screen uses this font.
   */
  public static final Font font = Font.getFont(64, 0, 8);
  public static int lineHeight = font.getHeight();
  public static int boxWidth = 150;
  public static int boxHeight = 150;
  public static boolean soundOn;
  public static Image mapCache;
  public static Image mapBuffer;
  private boolean threadStarted;
  private boolean quitRequested;
  boolean introSeen = false;
  public static RpgCanvas instance;
  public Image sceneImage;
  public Image numberImage;
  public static Image frameImage;
  public Image panelImage;
  public static Image panelImage3;
  public static Image panelImage4;
  public Image panelImage5;
  public static Image panelImage6;
  public Image panelImage7;
  public Image panelImage8;
  public Image pauseMenuImage;
  public Image cursorImage;
  public Image worldMenuImage;
  public Image menuPointImage;
  public Image loadingImage1;
  public Image loadingImage2;
  public Image borderImage;
  boolean cursorFlip = false;
  int shakeTimer = 0;
  final int stateCount;
  int shakeOffset;
  private byte[] skillList;
  /**
   * Spell multiplier per skill id, applied to the caster's stat 7 in the spell damage formula; 0
   * for skills that do no spell damage.
   */
  private static final byte[] attackScale = {0, 0, 1, 0, 1, 2, 3, 1, 2, 3, 0,
      0, 0, 0, 1, 2, 2, 2, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2, 3};
  /**
   * Spirit cost per skill id; applyAttackCore deducts it, and the menus compare it with current
   * spirit before a skill can be chosen.
   */
  private static final byte[] skillCostTable = {0, 5, 10, 5, 20, 25, 40, 10,
      30, 50, 5, 25, 30, 50, 20, 25, 25, 30, 40, 60, 50, 80, 90, 70, 40, 50, 40,
      45, 100};
  /**
   * Special skill per enemy id; the enemy uses it on half of its turns, and 0 means it always
   * makes a plain attack.
   */
  private static final byte[] enemySkills = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 16,
      27, 0, 0, 26, 28, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
  /**
   * One 32-bit word per enemy id, which loadStage unpacks byte by byte into level, life, spirit
   * and stat 25.
   */
  private static final int[] enemyStatsA = {0, 19401231, 36179737, 53945135,
      72360754, 89795895, 107886406, 107944269, 125318992, 143863128, 159330902,
      175975779, 194392676, 225323119, 244724347, 246037621, 245775495,
      245064312, 264001683, 262822540, 264335234, 281573536, 280776881,
      299003557, 299799466, 317367996, 127285052, 179587920, 248008851,
      264786067, 351782844};
  /**
   * Second word per enemy id, which loadStage unpacks into enemy stats 26-29, one byte each from
   * the high byte down.
   */
  private static final int[] enemyStatsB = {0, 252316175, 336531225, 672736030,
      672736035, 840510765, 1008285480, 1360612407, 1479365421, 1478710086,
      1512265026, 1478710101, 1510954325, 1847814495, 2001433168, 1847814497,
      2066576996, -2107671212, -2022931878, -1939568796, -1770614417,
      -1820357021, -2022735249, -1517510536, -1432967856, -1501060741,
      1294813229, 1682005820, -1941862581, -79612085, -37160760};
  /**
   * Experience awarded per enemy id on victory.
   */
  private static final short[] expGainTable = {0, 20, 30, 60, 75, 90, 90, 100,
      100, 150, 150, 175, 200, 200, 225, 225, 330, 380, 400, 440, 500, 550, 600,
      650, 750, 850, 900, 1000, 1100, 1250, 1500};
  /**
   * Per enemy id; endBattle takes the value modulo 32 as the dropped item id, and 0 means no drop.
   */
  private static final short[] enemyDrops = {0, 660, 984, 1621, 1621, 1945,
      3200, 2582, 3226, 3228, 3862, 3200, 4800, 4800, 5760, 6400, 8000, 9600,
      10679, 12800, 14400, 16027, 17760, 19229, 21312, 32029, 6403, 12811,
      19218, 25606, 32013};
  /**
   * Experience needed to reach each level; checkLevelUnlocks and drawStats read the entry for
   * level + 1.
   */
  private static final short[] levelNeededTable = {0, 0, 21, 62, 124, 207, 312,
      440, 593, 774, 988, 255, 564, 948, 1441, 2098, 3008, 4315, 6252, 9196,
      13757, 20922, 29012};
  private static byte enemyId;
  /**
   * Highest hero index still taking turns: partySize - 1 at battle start, dropped to 0 when the
   * second hero falls.
   */
  private static byte lastHeroIndex;
  private static byte enemySlot;
  /**
   * Battle panel: 0 the command grid, 1 the skill list, 2 the item list, 3 the heal target choice,
   * 4 the result screen, and -1 while an action animates.
   */
  private static byte panelMode;
  private static byte panelCursor;
  private static byte lastAttackId;
  /**
   * Where and how the last number shows: target * 3 plus 0 for damage, 1 for life gained or 2 for
   * spirit gained; -1 hides it.
   */
  private static byte damageSlot;
  private static byte savedHero;
  /**
   * Skill id from the skill list, or the negated item id from the item list; applyAttackCore tells
   * the two apart by the sign.
   */
  private static byte selectedId;
  /**
   * Whose turn it is: 0 or 1 for a hero, and 2 briefly for the enemy.
   */
  private static byte activeHero;
  private static byte resultKind;
  private static byte hitDir;
  private static byte listCursor;
  private static byte targetSlot;
  private static byte effectId;
  /**
   * Pose per combatant (heroes 0 and 1, the enemy 2): 0 idle, 1 physical attack, 2 casting;
   * drawBattle picks sprite frames by it.
   */
  private static byte[] hitFlags = {0, 0, 0};
  private static short lastDamage;
  private static String[] resultLines;
  private static byte resultCount;
  /**
   * Number colour, chosen by damageSlot % 3.
   */
  private static final int[] damageColors = {13369344, 52224, 204};
  private boolean secondHeroDown;
  private static final short sceneX = 95;
  private static final short sceneY = 92;
  private static final short sceneW = 106;
  private static final short sceneH = 60;
  private static final short sceneOffX = 15;
  private static final short sceneOffY = 79;
  byte charSlot;
  int[][] charOffsets;
  Image[] spriteImages;
  /**
   * Last key code from the key callbacks, consumed by the main loop; -1000 means no key.
   */
  static int pendingKey = -1000;
  private static boolean keyReleasedFlag;
  /**
   * Top-level screen, one of the state constants; paint and handleInput both switch on it.
   */
  private static byte screenState;
  private static byte introTick;
  private static Random random = new Random();
  private static final byte stateIntro = 12;
  private static final byte stateMainMenu = 11;
  private static final byte stateHelp = 13;
  private static final byte stateAbout = 55;
  private static final byte stateLoading = 14;
  private static final byte stateError = 15;
  private static final byte stateSettings = 16;
  private static final byte stateGame = 1;
  private static final byte stateBattle = 2;
  private static final int delayLong = 200;
  private static final int delayShort = 100;
  boolean skipInput;
  boolean wasHidden;
  /**
   * 0 is normal. It is 1 after the canvas is shown again, so the next paint draws the scene and a
   * 'press any key' bar, and 2 afterwards, when only the bar shows until a key press resets it.
   */
  int resumeState;
  int listPage;
  int pageCount;
  String[] introLines;
  String[] creditLines;
  static ByteArrayInputStream[] soundStreams = new ByteArrayInputStream[1];
  static Player[] players = new Player[1];
  public static String[] soundTypes = {"audio/x-tone-seq", "audio/midi",
      "audio/x-wav"};
  /**
   * A pair of byte length and soundTypes index per player: the first 3084 bytes of the sound
   * resource play as MIDI.
   */
  public static int[] soundSizes = {3084, 1};
  public static byte[][] soundData = new byte[3][];
  public static byte[] soundTypeIndex = new byte[3];
  static int lastPlayed = -1;
  static boolean soundError;
  public static int introFrame = 10;

  /**
   * Loads the shared interface images, the sound track and the saved music setting, then starts
   * the main thread; a missing or unreadable 'sound' store leaves music off.
   */
  public RpgCanvas() {
    stateCount = 1;
    shakeOffset = 0;
    // For each chapter, x/y offset pairs for the enemy portrait in the battle HUD, indexed by
    // (charSlot - 1) * 2.
    charOffsets = new int[][]{
      {0, 0, 0, 0, 0, 0}, {-14, 5, 0, 0, 0, 0}, {-21, -20, 0, 0, -9, 5},
      {-32, -16, 0, 0, 0, 0}, {-7, -5, 0, 0, -4, 6}, {0, 0, 0, 0, 0, 0},
      {-26, 0, 0, 0, -60, -5}
    };
    spriteImages = new Image[17];
    skipInput = false;
    wasHidden = false;
    resumeState = 0;
    listPage = 0;
    pageCount = 0;
    introLines = new String[]{"最初幻想--神域战争", "====故事简介====",
        "病来如山倒，病去如抽",
        "丝，病毒的侵袭让一个",
        "原本和平的村子陷入了",
        "恐慌，使得村民全部处",
        "于与疾病对抗状态，事",
        "态非常严峻，但事情往",
        "往都是这样子，一个弱",
        "小无能的小孩却让整个",
        "村子恢复了平静，究竟",
        "是什么原因让一个原本",
        "平和的村子陷入恐慌的",
        "呢？", "====游戏操作====", "方向键上、下、左、右",
        "数字键2、8、4、6：", "控制主角移动方向。",
        "左软键：系统菜单。", "右软键：人物菜单。", "对话中",
        "左软和确定键：翻页。", "系统菜单中", "左软键：确定，",
        "右软键：退出。", "人物菜单中", "左软键：确定，", "右软键：退出。"};
    creditLines = new String[]{"应用名称：", "最初幻想2之神域战争", "客服QQ：",
        "100000000", "客服邮箱：", "100000000@mail.example"};
    instance = this;
    mapCache = Image.createImage(screenWidth, screenHeight);
    mapBuffer = Image.createImage(screenWidth, screenHeight);
    // Fits as many full-width characters as 146 pixels allow, e.g. a 12-pixel glyph gives 146 / 12
    // = 12; a font that reports zero width falls back to 12.
    if (font.charWidth('中') != 0) {
      lineChars = (byte) (146 / font.charWidth('中'));
    } else {
      lineChars = 12;
    }
    screenState = stateIntro;
    loadSounds("/sound.mid");
    menuBackground = loadImage("/l0.png");
    numberImage = loadImage("/number.png");
    frameImage = loadImage("/kuang1.png");
    panelImage = loadImage("/kuang2.png");
    panelImage3 = loadImage("/kuang3.png");
    panelImage4 = loadImage("/kuang4.png");
    panelImage5 = loadImage("/kuang5.png");
    panelImage6 = loadImage("/kuang6.png");
    panelImage7 = loadImage("/kuang7.png");
    panelImage8 = loadImage("/kuang8.png");
    pauseMenuImage = loadImage("/pausemenu.png");
    cursorImage = loadImage("/lazhu.png");
    worldMenuImage = loadImage("/menuworld.png");
    menuPointImage = loadImage("/MenuPiont.png");
    loadingImage1 = loadImage("/loading1.png");
    loadingImage2 = loadImage("/loading2.png");
    borderImage = loadImage("/bk.png");
    try {
      RecordStore store = RecordStore.openRecordStore("sound", false);
      soundOn = store.getRecord(1)[0] == 1;
      store.closeRecordStore();
    } catch (RecordStoreException ex) {
      soundOn = false;
    }
    (new Thread(this)).start();
  }

  /**
   * Restores a new-game party: one hero, each hero's first skill, an empty inventory, starting
   * clothes and accessory for hero 0, default stats and zero experience. Flags 10 and up are left
   * to loadMap, which clears them.
   */
  private void resetState() {
    partySize = 1;
    for (int index = unlockedSkills.length - 1; index >= 0; --index) {
      unlockedSkills[index] = 0;
    }
    unlockedSkills[1] = 1;
    unlockedSkills[7] = 1;
    for (int index = 9; index >= 0; --index) {
      flags[index] = false;
    }
    for (int index = itemCounts.length - 1; index >= 0; --index) {
      itemCounts[index] = 0;
    }
    for (int index = equipment.length - 1; index >= 0; --index) {
      equipment[index] = 0;
    }
    // Item 9 is the first body item and item 15 the first accessory in the item tables.
    equipment[1] = 9;
    equipment[2] = 15;
    for (int index = 19; index >= 0; --index) {
      stats[index] = defaultStats[index];
    }
    stats[30] = 0;
    stats[31] = 0;
  }

  /**
   * A failed read leaves manBank unset, and the battle and menu drawing that uses it depends on
   * this load.
   */
  private void loadManImage() {
    try {
      manBank = new ImageBank(1, getClass().getResourceAsStream("/man.png"),
          screenWidth, screenHeight);
    } catch (IOException ex) {
    }
  }

  /**
   * Loads a chapter in the order the data needs. The m file gives the layer count, every layer and
   * the start tile, the map file holds the tile art, and the 60b file holds the enemy art, which
   * chapter 0 does not load. The loading screen is shown first, and a second thread animates it
   * while this thread reads.
   */
  private void loadMap(byte chapterIndex) throws IOException {
    chapter = chapterIndex;
    TileMap.tileRenderer = null;
    screenState = stateLoading;
    repaint();
    // serviceRepaints makes the loading screen appear before the blocking reads start.
    serviceRepaints();
    (new Thread(this)).start();
    autosaving = 0;
    InputStream stream;
    // Chapters above 4 are fetched over the network.
    if (chapterIndex > 4) {
      stream = openResource(new StringBuffer().append("m")
          .append(chapterIndex).append(".png").toString());
    } else {
      stream = getClass().getResourceAsStream(new StringBuffer()
          .append("/m").append(chapterIndex).append(".png").toString());
    }
    // The first two bytes of the m file are skipped, and the third is the layer count.
    stream.skip(2L);
    layerCount = (byte) stream.read();
    targetX = -1;
    targetY = -1;
    triggerId = -1;
    questText = "无任务";
    mapLayers = new TileMap[layerCount];
    for (byte layer = 0; layer < layerCount; ++layer) {
      mapLayers[layer] = new TileMap();
      // Layers must be read in order from one stream, because each load continues where the
      // previous one stopped.
      mapLayers[layer].load(stream, layer);
    }
    checkpointX = heroX = (byte) stream.read();
    checkpointY = heroY = (byte) stream.read();
    // The first chapter centres the camera on tile (3, 3) instead of the start tile.
    if (chapterIndex == 0) {
      mapLayers[0].anchorY = 3;
      mapLayers[0].anchorX = 3;
    } else {
      mapLayers[0].anchorX = heroX;
      mapLayers[0].anchorY = heroY;
    }
    heroDir = 0;
    stream.close();
    InputStream mapStream;
    if (chapterIndex > 4) {
      mapStream = openResource(new StringBuffer()
          .append("map").append(chapterIndex).append(".png").toString());
    } else {
      mapStream = getClass().getResourceAsStream(new StringBuffer()
          .append("/map").append(chapterIndex).append(".png").toString());
    }
    layerIndex = 0;
    TileMap.tileRenderer = new ImageBank(0, mapStream, screenWidth, screenHeight);
    // Flags 10-63 belong to the chapter and reset here, while flags 0-9 carry over between
    // chapters.
    for (int flagIndex = 10; flagIndex < flags.length; ++flagIndex) {
      flags[flagIndex] = false;
    }
    mapStream.close();
    InputStream enemyStream;
    if (chapterIndex > 4) {
      enemyStream = openResource(new StringBuffer()
          .append("60b").append(chapterIndex).append(".png").toString());
    } else {
      enemyStream = getClass().getResourceAsStream(new StringBuffer()
          .append("/60b").append(chapterIndex).append(".png").toString());
    }
    if (chapterIndex != 0) {
      enemyBank = new ImageBank(1, enemyStream, screenWidth, screenHeight);
      enemyStream.close();
    }
    // Only the first layer's tiles load now; teleports call updateTiles for the layer they reach.
    updateTiles(0);
    menuCursor = 0;
    itemCursor = 0;
    uiState = uiMap;
    activeEvent = -1;
    eventStep = -1;
    scriptSubIndex = -1;
    lastAnchorX = -1;
    lastAnchorY = -1;
    cachedLayer = -1;
    // With -1 the first step brings stepCounter to 0.
    stepCounter = -1;
    firstFrame = true;
    // Lets drawLoading hand over to the game once its bar has filled.
    loadPhase = 1;
  }

  /**
   * Releases every frame of the shared tile ImageBank, then loads only what the layer uses:
   * terrain kinds from the low three bits of each grid cell (kinds 0-6) and every sprite an object
   * refers to. It also picks the battle background for chapters above 0. Example: cells of kinds 0
   * and 2 with objects using sprites 9 and 11 leave frames 0, 2, 9 and 11 loaded.
   */
  private void updateTiles(int layer) {
    TileMap map = mapLayers[layer];
    int tileCount = TileMap.tileRenderer.getFrameCount();
    byte[] usedA = new byte[tileCount];
    byte[] usedB = new byte[tileCount];
    for (byte tileIndex = 0; tileIndex < usedA.length; ++tileIndex) {
      // usedB maps each counter slot to its own frame index, so the later loop loads frame i when
      // usedA[i] is positive.
      usedB[tileIndex] = tileIndex;
      TileMap.tileRenderer.releaseFrame(tileIndex);
    }
    boolean[] tileSeen = new boolean[8];
    for (byte row = 0; row < map.mapWidth; ++row) {
      for (byte col = 0; col < map.mapHeight; ++col) {
        tileSeen[map.tileGrid[row][col] & 7] = true;
      }
    }
    for (byte tileKind = 0; tileKind < 7; ++tileKind) {
      if (tileSeen[tileKind]) {
        TileMap.tileRenderer.loadFrame(tileKind);
      }
    }
    for (byte objIndex = 0; objIndex < map.objectCount; ++objIndex) {
      // Sprite ids at or beyond the frame count are ignored rather than counted.
      if (map.objectSprite[objIndex] < usedA.length) {
        ++usedA[map.objectSprite[objIndex]];
      }
    }
    for (byte tileIndex = 0; tileIndex < usedA.length; ++tileIndex) {
      if (usedA[tileIndex] > 0) {
        TileMap.tileRenderer.loadFrame(usedB[tileIndex]);
      }
    }
    if (chapter >= 1) {
      sceneImage = ImageBank.sceneBank.getImage(mapLayers[layer].battleScene);
    }
  }

  /**
   * Handles one game action (1 up, 2 left, 5 right, 6 down, 8 fire, plus the raw soft keys) for
   * the map screen and its menus. On the plain map it walks, opens menus, rolls for encounters and
   * checks triggers; while a script waits it only advances that script.
   */
  private void handleGameKey(int key) {
    switch (uiState) {
    case uiMap:
      if (activeEvent < 0) {
        int moved = 0;
        switch (key) {
        case keyRightSoft:
          uiState = uiCharacterMenu;
          menuCursor = 0;
          break;
        case keyLeftSoft:
          uiState = uiPauseMenu;
          menuCursor = 0;
          break;
        // Each step sets the odd mid-step pose, moves the camera anchor and paints for 200 ms,
        // then sets the standing pose and updates the checkpoint; the hero still turns when the
        // tile is blocked, but the step counter and encounter roll only count real moves.
        case 1:
          if (mapLayers[layerIndex].isPassable(heroX, heroY - 1)) {
            --heroY;
            ++stepCounter;
            moved = 1;
          }
          heroDir = 3;
          mapLayers[layerIndex].anchorX = heroX;
          mapLayers[layerIndex].anchorY = heroY;
          frameWait(200);
          heroDir = 2;
          checkpointY = heroY;
          break;
        case 2:
          if (mapLayers[layerIndex].isPassable(heroX - 1, heroY)) {
            --heroX;
            ++stepCounter;
            moved = 1;
          }
          heroDir = 1;
          mapLayers[layerIndex].anchorX = heroX;
          mapLayers[layerIndex].anchorY = heroY;
          frameWait(200);
          heroDir = 0;
          checkpointX = heroX;
          break;
        case 5:
          if (mapLayers[layerIndex].isPassable(heroX + 1, heroY)) {
            ++heroX;
            ++stepCounter;
            moved = 1;
          }
          heroDir = 5;
          mapLayers[layerIndex].anchorX = heroX;
          mapLayers[layerIndex].anchorY = heroY;
          frameWait(200);
          heroDir = 4;
          checkpointX = heroX;
          break;
        case 6:
          if (mapLayers[layerIndex].isPassable(heroX, heroY + 1)) {
            ++heroY;
            ++stepCounter;
            moved = 1;
          }
          heroDir = 7;
          mapLayers[layerIndex].anchorX = heroX;
          mapLayers[layerIndex].anchorY = heroY;
          frameWait(200);
          heroDir = 6;
          checkpointY = heroY;
          break;
        // Fire marks the tile in front of the hero for condition kind 3, using the standing pose
        // (0 left, 2 up, 4 right, 6 down). Example: a hero at (5, 7) facing up gives target (5,
        // 6).
        case 8:
          targetX = (byte) (heroX + (heroDir == 0 ? -1 : 0) +
              (heroDir == 4 ? 1 : 0));
          targetY = (byte) (heroY + (heroDir == 2 ? -1 : 0) +
              (heroDir == 6 ? 1 : 0));
          break;
        default:
          break;
        }
        // Random encounter after enough steps.
        if (randomInt(6) < stepCounter / 6 && moved != 0) {
          // Integer division gives stepCounter values -5 to 5 no chance, 6 to 11 a one-in-six
          // chance, 12 to 17 two in six, and 36 or more a fight on every step. The count resets
          // even on layers without encounter entries, which then start no fight.
          stepCounter = -5;
          if (mapLayers[layerIndex].encounterCount > 0) {
            int randomIndex = randomInt(mapLayers[layerIndex].encounterCount);
            loadStage(mapLayers[layerIndex].encounterEnemies[randomIndex],
                mapLayers[layerIndex].encounterSlots[randomIndex]);
            return;
          }
        }
        // Clearing firstFrame after this check keeps entry-only conditions (kind 1) true for
        // exactly this one pass.
        if (firstFrame) {
          tryTriggers();
          firstFrame = false;
          break;
        }
        tryTriggers();
        break;
      }
      // A script is paused on this action, and the key is checked against its kind: 6 shows
      // dialogue text, 7 and 8 wait for a confirm.
      switch (mapLayers[layerIndex].actionKind[mapLayers[layerIndex]
        .eventActions[activeEvent][eventStep]]) {
      case 6: {
        if (key != 8 && key != keyLeftSoft) {
          break;
        }
        byte textIndex = mapLayers[layerIndex].actionArgA[mapLayers[layerIndex]
            .eventActions[activeEvent][eventStep]];
        String text = mapLayers[layerIndex].textBlob.substring(
            mapLayers[layerIndex].textStart[textIndex],
            mapLayers[layerIndex].textEnd[textIndex] + 1);
        // Speaker values 1 and 2 prefix the text with a hero's name.
        if (mapLayers[layerIndex].actionParam[mapLayers[layerIndex]
            .eventActions[activeEvent][eventStep]] == 1) {
          text = new StringBuffer().append("龙: ").append(text).toString();
        }
        if (mapLayers[layerIndex].actionParam[mapLayers[layerIndex]
            .eventActions[activeEvent][eventStep]] == 2) {
          text = new StringBuffer().append("微金: ").append(text).toString();
        }
        // Each page holds two lines of lineChars characters. Example: with lineChars 12, a
        // 50-character text gives 49 / 24 = 2, so pages 0, 1 and 2 show before the script moves
        // on.
        byte lineCount = (byte) ((text.length() - 1) /
            (lineChars << 1));
        if (scriptSubIndex < lineCount) {
          ++scriptSubIndex;
          break;
        }
        runScript(layerIndex, true);
        break;
      }
      case 7: {
        if (key != 8 && key != keyLeftSoft) {
          break;
        }
        runScript(layerIndex, true);
        break;
      }
      case 8: {
        if (key != 8 && key != keyLeftSoft) {
          break;
        }
        runScript(layerIndex, true);
        break;
      }
      default:
        break;
      }
      break;
    // Pause menu rows: 0 resume, 1 save, 2 toggle music, 3 quit to the main menu.
    case uiPauseMenu:
      switch (key) {
      case keyRightSoft:
        if (menuCursor >= 0) {
          uiState = uiMap;
        }
        break;
      case keyLeftSoft:
      case 8:
        switch (menuCursor) {
        case 0:
          uiState = uiMap;
          break;
        case 1:
          // -1 shows the saving message for one frame; the result (-2 saved, -3 failed) then shows
          // for 200 ms before the map returns.
          menuCursor = -1;
          frameWait(100);
          menuCursor = (byte) (saveGame(chapter) ? -2 : -3);
          frameWait(200);
          uiState = uiMap;
          break;
        case 2:
          soundOn = !soundOn;
          if (soundOn) {
            playSound(0);
          } else {
            stopSounds();
          }
          saveSoundSetting();
          break;
        case 3:
          openMainMenu();
          break;
        default:
          break;
        }
        break;
      case 1:
        --menuCursor;
        if (menuCursor == -1) {
          menuCursor = 3;
        }
        break;
      case 6:
        ++menuCursor;
        if (menuCursor == 4) {
          menuCursor = 0;
        }
        break;
      default:
        break;
      }
      break;
    // Character menu rows: 0 stats, 1 items, 2 equipment, 3 skills, 4 quest.
    case uiCharacterMenu:
      switch (key) {
      case keyRightSoft:
        uiState = uiMap;
        break;
      case keyLeftSoft:
      case 8:
        if (menuCursor == 0) {
          uiState = uiStats;
          menuCursor = 0;
          break;
        }
        if (menuCursor == 3) {
          uiState = uiMagic;
          menuCursor = 0;
          buildSkillList();
          break;
        }
        if (menuCursor == 1) {
          openShop(0);
          break;
        }
        if (menuCursor == 2) {
          uiState = uiEquipment;
          menuCursor = 0;
          break;
        }
        if (menuCursor == 4) {
          uiState = uiQuest;
        }
        break;
      case 1:
        --menuCursor;
        if (menuCursor == -1) {
          menuCursor = 4;
        }
        break;
      case 6:
        ++menuCursor;
        if (menuCursor == 5) {
          menuCursor = 0;
        }
        break;
      default:
        break;
      }
      break;
    case uiStats:
    case uiEquipment:
      switch (key) {
      case keyRightSoft:
        // Returns with the cursor on the row that opened this screen.
        menuCursor = uiState == uiStats ? (byte) 0 : (byte) 2;
        uiState = uiCharacterMenu;
        break;
      case 1:
        menuCursor = 0;
        break;
      case 6:
        // Down switches to the second hero only when the party has two.
        if (partySize == 2) {
          menuCursor = 1;
        }
        break;
      default:
        break;
      }
      break;
    case uiItems:
      switch (key) {
      case keyRightSoft:
        uiState = uiCharacterMenu;
        menuCursor = 1;
        break;
      case keyLeftSoft:
      case 8:
        // Choosing an item opens its use screen with hero 0 selected.
        if (shopList.length > 0) {
          uiState = uiItemUse;
          scriptSubIndex = 0;
          selectedItem = shopList[itemCursor];
        }
        break;
      case 1:
        if (itemCursor > 0) {
          --itemCursor;
        }
        break;
      case 6:
        if (itemCursor < shopList.length - 1) {
          ++itemCursor;
        }
        break;
      default:
        // Other keys may switch the inventory tab, and the list is then rebuilt from the owned
        // items of that category.
        if (ShopMenu.handleTabKey(key)) {
          itemCursor = 0;
          shopList = buildIndexArray(shopItemStart[ShopMenu.tabIndex],
              shopItemEnd[ShopMenu.tabIndex], false);
        }
        break;
      }
      break;
    case uiItemUse:
      switch (key) {
      case keyRightSoft:
        uiState = uiItems;
        break;
      case keyLeftSoft:
      case 8:
        // Tab 3 is medicine: its life and spirit bonuses (getItemStat types 1 and 3) are added to
        // the chosen hero and cut to the maximum. Other tabs equip: the slot is tab + 3 * hero,
        // and the item worn there goes back into the inventory.
        if (ShopMenu.tabIndex == 3) {
          stats[2 + 10 * scriptSubIndex] += getItemStat(selectedItem, 1);
          stats[4 + 10 * scriptSubIndex] += getItemStat(selectedItem, 3);
          if (stats[2 + 10 * scriptSubIndex] >
              stats[1 + 10 * scriptSubIndex]) {
            stats[2 + 10 * scriptSubIndex] = stats[1 + 10 *
                scriptSubIndex];
          }
          if (stats[4 + 10 * scriptSubIndex] >
              stats[3 + 10 * scriptSubIndex]) {
            stats[4 + 10 * scriptSubIndex] = stats[3 + 10 *
                scriptSubIndex];
          }
        } else {
          byte slot = (byte) (ShopMenu.tabIndex + 3 * scriptSubIndex);
          ++itemCounts[equipment[slot]];
          equipment[slot] = selectedItem;
        }
        // When the last copy is used, openShop rebuilds the list for the same tab and resets the
        // cursor, so it cannot point past the shortened list.
        --itemCounts[selectedItem];
        if (itemCounts[selectedItem] == 0) {
          openShop(ShopMenu.tabIndex);
        }
        break;
      case 1:
        scriptSubIndex = 0;
        break;
      case 6:
        if (partySize == 2) {
          scriptSubIndex = 1;
        }
        break;
      default:
        break;
      }
      break;
    case uiMagic:
      switch (key) {
      case keyRightSoft:
        uiState = uiCharacterMenu;
        menuCursor = 3;
        break;
      // Up and down walk the skill list, while left and right switch heroes and rebuild it.
      case 1:
        if (itemCursor > 0) {
          --itemCursor;
          selectedItem = skillList[itemCursor];
        }
        break;
      case 2:
        if (menuCursor > 0) {
          menuCursor = 0;
          buildSkillList();
        }
        break;
      case 5:
        if (partySize == 2 && menuCursor == 0) {
          menuCursor = 1;
          buildSkillList();
        }
        break;
      case 6:
        if (itemCursor < skillList.length - 1) {
          ++itemCursor;
          selectedItem = skillList[itemCursor];
        }
        break;
      case 8:
        // Only the healing skills 10-13 can be cast from the map, and only when the hero has
        // enough spirit.
        if (selectedItem >= 10 && selectedItem <= 13 &&
            skillCostTable[selectedItem] <= stats[4 + menuCursor * 10]) {
          uiState = uiMagicTarget;
          subCursor = 0;
        }
        break;
      default:
        break;
      }
      break;
    case uiMagicTarget:
      switch (key) {
      case keyRightSoft:
        uiState = uiMagic;
        break;
      case 1:
        subCursor = 0;
        break;
      case 6:
        subCursor = 1;
        break;
      case 8: {
        // Heal amount in twentieths of maximum life: skill 10 gives 4/20, 11 gives 16/20, 12 gives
        // 7/20 and 13 gives 12/20. Example: maximum life 200 with skill 12 adds 200 * 7 / 20 = 70.
        // Index 2 is the first hero's life and 12 the second's.
        int bonus = 0;
        if (selectedItem == 10) {
          bonus = 4;
        }
        if (selectedItem == 11) {
          bonus = 16;
        }
        if (selectedItem == 12) {
          bonus = 7;
        }
        if (selectedItem == 13) {
          bonus = 12;
        }
        short newHp = (short) (stats[2] + stats[1] * bonus / 20);
        short newSp = (short) (stats[12] + stats[11] * bonus / 20);
        if (newHp > stats[1]) {
          newHp = stats[1];
        }
        if (newSp > stats[11]) {
          newSp = stats[11];
        }
        // Skills 10 and 11 heal the hero chosen by subCursor, while 12 and 13 heal both.
        if (selectedItem <= 11) {
          if (subCursor == 0) {
            stats[2] = newHp;
          } else {
            stats[12] = newSp;
          }
        } else {
          stats[2] = newHp;
          stats[12] = newSp;
        }
        stats[14] -= skillCostTable[selectedItem];
        uiState = uiMagic;
        break;
      }
      default:
        break;
      }
      break;
    case uiQuest:
      switch (key) {
      case keyRightSoft:
      case 8:
        uiState = uiCharacterMenu;
        menuCursor = 4;
        break;
      default:
        break;
      }
      break;
    // menuCursor holds the shop category set by the script. Confirm buys one item, or sells one in
    // category 4, and leaving resumes the script that opened the shop.
    case uiShop:
      switch (key) {
      case keyRightSoft:
        uiState = uiMap;
        runScript(layerIndex, true);
        break;
      case keyLeftSoft:
      case 8:
        if (shopList.length == 0) {
          break;
        }
        selectedItem = shopList[itemCursor];
        // Selling the last copy of the bottom row moves the cursor up, since drawItemList drops
        // unowned items from the sell list.
        if (menuCursor == 4) {
          --itemCounts[selectedItem];
          if (itemCounts[selectedItem] == 0 && itemCursor > 0 &&
              itemCursor == shopList.length - 1) {
            --itemCursor;
          }
          break;
        }
        ++itemCounts[selectedItem];
        break;
      case 1:
        if (itemCursor > 0) {
          --itemCursor;
        }
        break;
      // Right opens the item description, and confirmMode 1 marks that it returns to the shop.
      case 5:
        if (shopList.length > 0) {
          uiState = uiItemInfo;
          confirmMode = 1;
          pendingItem = shopList[itemCursor];
        }
        break;
      case 6:
        if (itemCursor < shopList.length - 1) {
          ++itemCursor;
        }
        break;
      default:
        break;
      }
      break;
    case uiItemInfo:
      switch (key) {
      case keyRightSoft:
      case keyLeftSoft:
      case 8:
        // confirmMode 0 means the description came from the battle item list, so any confirm goes
        // back to the battle screen and turns map drawing on again.
        if (confirmMode == 1) {
          uiState = uiShop;
          break;
        }
        screenState = stateBattle;
        uiState = uiMap;
        skipInput = false;
        break;
      default:
        break;
      }
      break;
    default:
      break;
    }
  }

  /**
   * Builds skillList for the hero in menuCursor from the learned ids in that hero's range (1-6 or
   * 7-13) in id order, then selects its first entry. Example: hero 0 with skills 1 and 2 learned
   * gives {1, 2}.
   */
  private void buildSkillList() {
    byte count = 0;
    if (menuCursor == 0) {
      for (byte index = 1; index <= 6; ++index) {
        if (unlockedSkills[index] == 1) {
          ++count;
        }
      }
      skillList = new byte[count];
      byte listIndex = 0;
      for (byte index = 1; index <= 6; ++index) {
        if (unlockedSkills[index] == 1) {
          skillList[listIndex++] = index;
        }
      }
    } else {
      for (byte index = 7; index <= 13; ++index) {
        if (unlockedSkills[index] == 1) {
          ++count;
        }
      }
      skillList = new byte[count];
      byte listIndex = 0;
      for (byte index = 7; index <= 13; ++index) {
        if (unlockedSkills[index] == 1) {
          skillList[listIndex++] = index;
        }
      }
    }
    itemCursor = 0;
    selectedItem = skillList[itemCursor];
  }

  /**
   * Opens the inventory screen with four category tabs, selects tab shopIndex and fills shopList
   * with the owned items of that category.
   */
  private void openShop(int shopIndex) {
    uiState = uiItems;
    itemCursor = 0;
    ShopMenu.open(0,
        new String[]{"武器", "身体", "饰品", "药品"},
        new int[]{22, 23, 24, 25}, boxWidth / 5);
    ShopMenu.tabIndex = shopIndex;
    shopList = buildIndexArray(shopItemStart[ShopMenu.tabIndex],
        shopItemEnd[ShopMenu.tabIndex], false);
  }

  /**
   * Raises one hero's level by one, up to 20, scaling each gain by fib[L - 1] / (fib[L] * L) for
   * the new level L so gains shrink as levels rise. Maximum life and spirit grow first and are
   * refilled; attack and defense then grow from the new maximum life, stats 7 and 8 from the new
   * maximum spirit, and agility by the level.
   */
  private void levelUp(byte actorNum) {
    if (stats[actorNum * 10] >= 20) {
      return;
    }
    ++stats[actorNum * 10];
    if (actorNum == 0) {
      // Products are formed in int before the compound assignment narrows back to short. Example,
      // hero 0 at default stats going from level 10 to 11: life gains 89 * 80 * 3 / (144 * 11 * 2)
      // = 6, and spirit also 6.
      stats[actorNum * 10 + 1] +=
          fibonacci[stats[actorNum * 10] - 1] *
          Math.max(stats[actorNum * 10 + 7], stats[actorNum * 10 + 6]) * 3 /
          (fibonacci[stats[actorNum * 10]] * stats[actorNum * 10] * 2);
      stats[actorNum * 10 + 3] +=
          fibonacci[stats[actorNum * 10] - 1] *
          Math.max(stats[actorNum * 10 + 7], stats[actorNum * 10 + 8]) * 3 /
          (fibonacci[stats[actorNum * 10]] * stats[actorNum * 10] * 2);
    } else {
      // The second hero's life grows from the larger of attack and defense, and its spirit uses a
      // 6/5 factor instead of 3/2.
      stats[actorNum * 10 + 1] +=
          fibonacci[stats[actorNum * 10] - 1] *
          Math.max(stats[actorNum * 10 + 5], stats[actorNum * 10 + 6]) * 3 /
          (fibonacci[stats[actorNum * 10]] * stats[actorNum * 10] * 2);
      stats[actorNum * 10 + 3] +=
          fibonacci[stats[actorNum * 10] - 1] *
          Math.max(stats[actorNum * 10 + 7], stats[actorNum * 10 + 8]) * 6 /
          (fibonacci[stats[actorNum * 10]] * stats[actorNum * 10] * 5);
    }
    stats[actorNum * 10 + 2] = stats[actorNum * 10 + 1];
    stats[actorNum * 10 + 4] = stats[actorNum * 10 + 3];
    // Continuing the example, attack and defense gain 206 * 89 * 4 / (144 * 11 * 3) = 15, stats 7
    // and 8 gain 126 / 11 = 11, and agility gains 11.
    stats[actorNum * 10 + 5] +=
        stats[actorNum * 10 + 1] *
        fibonacci[stats[actorNum * 10] - 1] * 4 /
        (fibonacci[stats[actorNum * 10]] * stats[actorNum * 10] * 3);
    stats[actorNum * 10 + 6] +=
        stats[actorNum * 10 + 1] *
        fibonacci[stats[actorNum * 10] - 1] * 4 /
        (fibonacci[stats[actorNum * 10]] * stats[actorNum * 10] * 3);
    stats[actorNum * 10 + 7] += stats[actorNum * 10 + 3] /
        stats[actorNum * 10];
    stats[actorNum * 10 + 8] += stats[actorNum * 10 + 3] /
        stats[actorNum * 10];
    stats[actorNum * 10 + 9] += stats[actorNum * 10];
  }

  /**
   * Returns item ids from..to inclusive: with all set, every id in the range; otherwise only ids
   * with a positive count, in ascending order. Example: 20 to 29 with only items 20 and 23 owned
   * gives {20, 23}, and nothing owned gives a zero-length array.
   */
  private byte[] buildIndexArray(int from, int to, boolean all) {
    byte[] result;
    if (all) {
      result = new byte[to - from + 1];
      for (int index = result.length - 1; index >= 0; --index) {
        result[index] = (byte) (index + from);
      }
    } else {
      byte count = 0;
      for (int index = from; index <= to; ++index) {
        if (itemCounts[index] > 0) {
          ++count;
        }
      }
      result = new byte[count];
      byte resultIndex = 0;
      for (int index = from; index <= to; ++index) {
        if (itemCounts[index] > 0) {
          result[resultIndex] = (byte) index;
          ++resultIndex;
        }
      }
    }
    return result;
  }

  // Item bonuses are bit-packed per item in packedStats.
  private short getItemStat(byte itemId, int statType) {
    // statType follows the stats block layout (statIndex % 10). Life reads bits 6-11 and spirit
    // bits 0-5, where 63 means 300 so a medicine can fill any pool. Type 5 reads the top six bits,
    // 6 bits 21-25, 7 bit 20 times 6, 8 bits 16-19, and 9 bits 12-15 with 1 meaning -3. Level
    // (type 0) gives 0. Example: a word of 10 << 6 = 640 gives 10 for type 1.
    short value = 0;
    switch (statType) {
    case 1:
    case 2:
      value = (short) (packedStats[itemId] >> 6 & 0x3F);
      if (value == 63) {
        value = 300;
      }
      break;
    case 3:
    case 4:
      value = (short) (packedStats[itemId] & 0x3F);
      if (value == 63) {
        value = 300;
      }
      break;
    case 5:
      value = (short) (packedStats[itemId] >> 26 & 0x3F);
      break;
    case 6:
      value = (short) (packedStats[itemId] >> 21 & 0x1F);
      break;
    case 7:
      // Item 19 gets 4 extra on this stat, whatever its bits say.
      value = (short) ((packedStats[itemId] >> 20 & 0x01) * 6 +
          (itemId == 19 ? 4 : 0));
      break;
    case 8:
      value = (short) (packedStats[itemId] >> 16 & 0xF);
      break;
    case 9:
      value = (short) (packedStats[itemId] >> 12 & 0xF);
      if (value == 1) {
        value = -3;
      }
      break;
    default:
      break;
    }
    return value;
  }

  /**
   * Returns a hero stat plus the matching bonus of the three items that hero wears (slots 0-2 for
   * indices below 10, slots 3-5 for 10-19). Enemy stats and experience (above 19) come back
   * unchanged. Example: attack stats[5] of 25 with a weapon whose type-5 bits are 2 and no other
   * bonus gives 27.
   */
  private short getTotalStat(int statIndex) {
    if (statIndex > 19) {
      return stats[statIndex];
    }
    return (short) (stats[statIndex] +
        getItemStat(equipment[0 + (statIndex >= 10 ? 3 : 0)],
        statIndex % 10) +
        getItemStat(equipment[1 + (statIndex >= 10 ? 3 : 0)],
        statIndex % 10) +
        getItemStat(equipment[2 + (statIndex >= 10 ? 3 : 0)],
        statIndex % 10));
  }

  /**
   * Draws the map, unless skipInput hides it while the battle item description is open, then the
   * overlay chosen by uiState.
   */
  private void drawGame(Graphics graphics) {
    if (!skipInput) {
      mapLayers[layerIndex].drawScene(graphics, heroDir, heroX, heroY);
    }
    switch (uiState) {
    case uiMap:
      if (autosaving == 1) {
        drawMessage(graphics, "自动存盘中...");
      }
      break;
    case uiPauseMenu: {
      if (menuCursor == -1) {
        drawMessage(graphics, "存盘中请稍候");
        break;
      }
      if (menuCursor == -2) {
        drawMessage(graphics, "存盘完毕");
        break;
      }
      if (menuCursor == -3) {
        drawMessage(graphics, "存盘失败");
        break;
      }
      graphics.drawImage(panelImage5, 88, 104, 3);
      int optX = 69;
      int optY = 66;
      for (int optIndex = 0; optIndex < 4; ++optIndex) {
        // pauseMenuImage is a strip of 13-pixel rows, one per option, with the highlighted version
        // 63 pixels to the right; the music row uses strip row 2 when sound is on and row 4 when
        // off. Example: option 1 highlighted is cut from column 63, row 1.
        int slide = optIndex == 2 ? (soundOn ? optIndex : 4) : optIndex;
        graphics.setClip(optX, optY + optIndex * 21, 63, 13);
        graphics.drawImage(pauseMenuImage,
            optX - (optIndex == menuCursor ? 63 : 0), optY +
            optIndex * 21 - slide * 13, 20);
      }
      // The cursor switches between two 28-pixel frames on every paint.
      graphics.setClip(optX - 30, optY - 14 + menuCursor * 21, 28, 40);
      graphics.drawImage(cursorImage, optX - 30 - (cursorFlip ? 0 : 28),
          optY - 14 + menuCursor * 21, 20);
      cursorFlip = !cursorFlip;
      graphics.setClip(0, 0, screenWidth, screenHeight);
      break;
    }
    case uiCharacterMenu:
      graphics.drawImage(panelImage3, 88, 104, 3);
      drawOptions(graphics, new String[]{"属性", "物品", "装备", "法术",
          "任务"},
          menuCursor, 88, 104, true);
      break;
    case uiStats:
      drawStats(graphics, menuCursor);
      break;
    case uiItems:
      drawItemList(graphics, -1);
      break;
    case uiItemUse:
      drawItemInfo(graphics, true, selectedItem, ShopMenu.tabIndex);
      break;
    case uiMagic:
      drawMagicMenu(graphics);
      break;
    case uiMagicTarget:
      drawMagicDetail(graphics);
      break;
    case uiQuest:
      drawMessage(graphics, questText);
      break;
    case uiShop:
      mapLayers[layerIndex].drawScene(graphics, heroDir, heroX, heroY);
      drawItemList(graphics, menuCursor);
      break;
    case uiItemInfo:
      drawItemInfo(graphics, false, pendingItem,
          confirmMode == 1 ? -1 : 3);
      break;
    case uiEquipment:
      drawEquipMenu(graphics, menuCursor);
      break;
    default:
      break;
    }
    graphics.translate(0, 0);
  }

  /**
   * Levels each hero up at most once per call and returns 1 if the first hero rose, 2 if the
   * second did, or 3 for both. Skills unlock at fixed levels: the first hero at 4 and 11, the
   * second at 8, 15 and 16. Example: the first hero at level 3 with 130 experience passes
   * levelNeededTable[4] = 124 and reaches level 4.
   */
  private byte checkLevelUnlocks() {
    byte unlocked = 0;
    if (stats[30] >= levelNeededTable[stats[0] + 1]) {
      levelUp((byte) 0);
      ++unlocked;
      if (stats[0] >= 4) {
        unlockedSkills[1] = 1;
      }
      if (stats[0] >= 11) {
        unlockedSkills[2] = 1;
      }
    }
    // The second hero is checked even outside the party; its experience only grows when it fought.
    if (stats[31] >= levelNeededTable[stats[10] + 1]) {
      levelUp((byte) 1);
      unlocked += 2;
      if (stats[10] >= 8) {
        unlockedSkills[8] = 1;
      }
      if (stats[10] >= 15) {
        unlockedSkills[9] = 1;
      }
      if (stats[10] >= 16) {
        unlockedSkills[13] = 1;
      }
    }
    return unlocked;
  }

  /**
   * Starts a battle against enemy id enemyIndex drawn with sprite slot slotIndex. It plays the
   * four-step wipe, copies the enemy's packed stats into 20-29 with life and spirit full, puts the
   * first hero on the command grid and caches sprites. Example: a word 0x05641E20 would give level
   * 5, life 100, spirit 30 and stat 25 = 32.
   */
  private void loadStage(byte enemyIndex, byte slotIndex) {
    waitCounter = 1;
    while (waitCounter <= 4) {
      frameWait(100);
      ++waitCounter;
    }
    waitCounter = 0;
    // Only heroes 0 to lastHeroIndex take turns.
    lastHeroIndex = (byte) (partySize - 1);
    enemyId = enemyIndex;
    enemySlot = slotIndex;
    stats[20] = (short) (enemyStatsA[enemyIndex] >> 24 & 0xFF);
    stats[21] = (short) (enemyStatsA[enemyIndex] >> 16 & 0xFF);
    stats[22] = stats[21];
    stats[23] = (short) (enemyStatsA[enemyIndex] >> 8 & 0xFF);
    stats[24] = stats[23];
    stats[25] = (short) (enemyStatsA[enemyIndex] & 0xFF);
    stats[26] = (short) (enemyStatsB[enemyIndex] >> 24 & 0xFF);
    stats[27] = (short) (enemyStatsB[enemyIndex] >> 16 & 0xFF);
    stats[28] = (short) (enemyStatsB[enemyIndex] >> 8 & 0xFF);
    stats[29] = (short) (enemyStatsB[enemyIndex] & 0xFF);
    // Forces the map cache to redraw when the battle ends.
    cachedLayer = -1;
    screenState = stateBattle;
    panelMode = 0;
    panelCursor = 0;
    effectId = 0;
    activeHero = 0;
    savedHero = 0;
    loadFrames();
    // One first-chapter fight hands an unarmed first hero item 1 as a weapon.
    if (chapter == 1 && enemySlot == 1 && !introSeen &&
        equipment[0] == 0) {
      equipment[0] = 1;
    }
    System.gc();
  }

  /**
   * Draws the battle back to front: the background shifted by shakeOffset, the enemy behind the
   * heroes while idle, any spell effect, the hero sprites, then the enemy in front while it
   * attacks. After that comes the result panel (panelMode 4), the floating number while an action
   * plays (panelMode below 0), or the HUD with the skill or item list.
   */
  private void drawBattle(Graphics graphics) {
    int baseX = sceneOffX;
    int baseY = sceneOffY;
    // When the enemy hits the second hero it is drawn 11 pixels right and 32 up, closer to that
    // hero.
    if (hitDir == 1) {
      baseX += 11;
      baseY -= 32;
    }
    int slotForDraw = enemySlot;
    if (panelMode < 0) {
      // While the enemy acts, its next sprite frame is used.
      slotForDraw += hitFlags[2];
    }
    graphics.setColor(0);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    graphics.drawImage(sceneImage, 0 + shakeOffset, 21, 20);
    // Each paint flips the shake sign until shakeTimer runs out, giving a left-right jitter.
    if (shakeTimer > 0) {
      shakeOffset = -shakeOffset;
      --shakeTimer;
    } else {
      shakeOffset = 0;
    }
    if (stats[22] > 0 && hitFlags[2] == 0) {
      enemyBank.drawFrame(spriteImages[9], graphics, slotForDraw,
          baseX + shakeOffset, baseY, 20);
    }
    if (effectId > 0) {
      manBank.drawFrame(spriteImages[effectId - 2], graphics, effectId,
          sceneOffX + shakeOffset, sceneOffY, 20);
    }
    // Hero frame chosen by pose: idle, attack or cast.
    manBank.drawFrame(spriteImages[hitFlags[0] + 10], graphics,
        hitFlags[0] + 9, sceneX + shakeOffset, sceneY, 20);
    if (stats[22] > 0 && hitFlags[2] > 0) {
      enemyBank.drawFrame(spriteImages[16], graphics, slotForDraw,
          baseX + shakeOffset, baseY, 20);
    }
    if (panelMode == 4) {
      graphics.drawImage(panelImage7, 88, 44, 17);
      graphics.setColor(colorDarkGreen);
      graphics.drawString(resultKind == 0 ? "战斗胜利" : (resultKind == 1 ?
          "战斗失败" : "脱离战斗"), 88, 50, 17);
      if (resultKind == 0) {
        // resultCount counts the lines to draw, one more than the last filled index.
        for (byte lineIndex = 0; lineIndex < resultCount; ++lineIndex) {
          graphics.drawString(resultLines[lineIndex], 88,
              50 + font.getHeight() + 4 +
              (font.getHeight() + 1) * lineIndex, 17);
        }
      }
      return;
    }
    if (panelMode < 0) {
      if (targetSlot < 2) {
        drawField(graphics, targetSlot, -1);
      } else {
        drawField(graphics, activeHero, -1);
      }
      if (damageSlot >= 0) {
        int numX;
        int numY;
        // Number position by target: first hero (slots 0-2), second hero (3-5) or enemy (6-8).
        if (damageSlot < 3) {
          numX = 109;
          numY = 87;
        } else if (damageSlot < 6) {
          numX = 120;
          numY = 55;
        } else {
          numX = 29;
          numY = 74;
        }
        graphics.setColor(255, 255, 255);
        String numText;
        // Zero on a damage slot is shown as a miss.
        if (lastDamage == 0 && damageSlot % 3 == 0) {
          numText = "失误";
        } else {
          numText = String.valueOf(lastDamage);
        }
        // Four offset copies in white outline the coloured number drawn last.
        graphics.drawString(numText, numX - 1, numY, 17);
        graphics.drawString(numText, numX, numY - 1, 17);
        graphics.drawString(numText, numX + 1, numY, 17);
        graphics.drawString(numText, numX, numY + 1, 17);
        graphics.setColor(damageColors[damageSlot % 3]);
        graphics.drawString(numText, numX, numY, 17);
      }
    } else {
      drawField(graphics, savedHero, panelCursor);
      if (panelMode == 1 || panelMode == 2) {
        byte itemCount = 0;
        byte[] itemIds;
        byte listCount;
        String[] itemLabels;
        byte[] itemValues;
        // The skill list follows whose turn it is, and each row shows the skill's cost.
        if (panelMode == 1) {
          if (activeHero == 0) {
            for (byte index = 1; index <= 6; ++index) {
              if (unlockedSkills[index] == 1) {
                ++itemCount;
              }
            }
            itemIds = new byte[itemCount];
            listCount = 0;
            for (byte index = 1; index <= 6; ++index) {
              if (unlockedSkills[index] == 1) {
                itemIds[listCount] = index;
                ++listCount;
              }
            }
          } else {
            for (byte index = 7; index <= 13; ++index) {
              if (unlockedSkills[index] == 1) {
                ++itemCount;
              }
            }
            itemIds = new byte[itemCount];
            listCount = 0;
            for (byte index = 7; index <= 13; ++index) {
              if (unlockedSkills[index] == 1) {
                itemIds[listCount] = index;
                ++listCount;
              }
            }
          }
          itemLabels = new String[listCount];
          itemValues = new byte[listCount];
          for (byte index = 0; index < listCount; ++index) {
            itemLabels[index] = skillNames[itemIds[index]];
            itemValues[index] = skillCostTable[itemIds[index]];
          }
        } else {
          // Only medicines (items 20-29) are offered in battle, each with its count.
          itemIds = buildIndexArray(20, 29, false);
          listCount = (byte) itemIds.length;
          itemLabels = new String[listCount];
          itemValues = new byte[listCount];
          for (byte index = 0; index < listCount; ++index) {
            itemLabels[index] = itemNames[itemIds[index]];
            itemValues[index] = itemCounts[itemIds[index]];
          }
        }
        graphics.drawImage(frameImage, screenWidth - boxWidth >> 1,
            screenHeight - boxHeight >> 1, 20);
        if (panelMode == 1) {
          drawText("武器", -1, (screenHeight - boxHeight >> 1) + 4, 13222820, colorDarkGreen, 20,
              graphics);
        } else {
          drawText("物品", -1, (screenHeight - boxHeight >> 1) + 4, 13222820, colorDarkGreen, 20,
              graphics);
        }
        if (listCount == 0) {
          graphics.setColor(colorBrown);
          graphics.drawString("无", (screenWidth - boxWidth >> 1) + (boxWidth >> 1),
              (screenHeight - boxHeight >> 1) + (boxHeight >> 1), 17);
        } else {
          if (listCursor < 0) {
            listCursor = 0;
          }
          if (listCursor >= listCount) {
            listCursor = (byte) (listCount - 1);
          }
          selectedId = itemIds[listCursor];
          if (panelMode == 2) {
            // Item ids are negated so applyAttackCore can tell items from skills.
            selectedId = (byte) -selectedId;
          }
          // Rows that fit in 116 pixels; the list scrolls to keep the cursor on the second visible
          // row where it can. Example: a 12-pixel font gives 116 / 14 = 8 rows, and cursor 5 in a
          // 10-entry list gives topRow 4, cut to 10 - 8 = 2.
          int visibleRows = 116 / (font.getHeight() + 2);
          byte topRow = (byte) (listCursor - 1);
          if (topRow > listCount - visibleRows) {
            topRow = (byte) (listCount - visibleRows);
          }
          if (topRow < 0) {
            topRow = 0;
          }
          drawWhiteBox(graphics, (screenWidth - boxWidth >> 1) + 7,
              (listCursor - topRow) * (font.getHeight() + 2) +
              (screenHeight - boxHeight >> 1) + 26,
              (screenWidth - boxWidth >> 1) + boxWidth - 10,
              (listCursor - topRow) * (font.getHeight() + 2) +
              (screenHeight - boxHeight >> 1) + 24 + font.getHeight());
          for (byte rowIndex = 0;
              rowIndex < visibleRows && topRow + rowIndex <
              listCount; ++rowIndex) {
            graphics.setColor(topRow + rowIndex == listCursor ? 0 : colorDarkGreen);
            // Skills the hero cannot pay for are drawn grey.
            if (panelMode == 1 && skillCostTable[itemIds[topRow + rowIndex]] >
                stats[4 + activeHero * 10]) {
              graphics.setColor(7368816);
            }
            graphics.drawString(itemLabels[topRow + rowIndex],
                (screenWidth - boxWidth >> 1) + 9,
                rowIndex * (font.getHeight() + 2) +
                (screenHeight - boxHeight >> 1) + 27, 20);
            graphics.drawString(String.valueOf(itemValues[topRow + rowIndex]),
                (screenWidth - boxWidth >> 1) + boxWidth - 20,
                rowIndex * (font.getHeight() + 2) +
                (screenHeight - boxHeight >> 1) + 27, 24);
            // A small arrow marks the selected item, matching the right key that opens its
            // description.
            if (panelMode == 2 && topRow + rowIndex == listCursor) {
              graphics.drawLine((screenWidth - boxWidth >> 1) + boxWidth - 50,
                  rowIndex * (font.getHeight() + 2) +
                  (screenHeight - boxHeight >> 1) +
                  (font.getHeight() >> 1) - 1 + 24,
                  (screenWidth - boxWidth >> 1) + boxWidth - 50,
                  rowIndex * (font.getHeight() + 2) +
                  (screenHeight - boxHeight >> 1) +
                  (font.getHeight() >> 1) - 1 + 28);
              graphics.drawLine((screenWidth - boxWidth >> 1) + boxWidth - 49,
                  rowIndex * (font.getHeight() + 2) +
                  (screenHeight - boxHeight >> 1) +
                  (font.getHeight() >> 1) - 1 + 25,
                  (screenWidth - boxWidth >> 1) + boxWidth - 49,
                  rowIndex * (font.getHeight() + 2) +
                  (screenHeight - boxHeight >> 1) +
                  (font.getHeight() >> 1) - 1 + 27);
              graphics.drawLine((screenWidth - boxWidth >> 1) + boxWidth - 48,
                  rowIndex * (font.getHeight() + 2) +
                  (screenHeight - boxHeight >> 1) +
                  (font.getHeight() >> 1) - 1 + 26,
                  (screenWidth - boxWidth >> 1) + boxWidth - 48,
                  rowIndex * (font.getHeight() + 2) +
                  (screenHeight - boxHeight >> 1) +
                  (font.getHeight() >> 1) - 1 + 26);
            }
          }
          if (listCount > visibleRows) {
            drawBar(graphics, (screenWidth - boxWidth >> 1) + boxWidth - 10, 34, 3,
                (font.getHeight() + 2) * visibleRows, topRow,
                listCount - topRow - visibleRows, visibleRows);
          }
        }
      }
    }
    if (manaLow) {
      drawMessage(graphics, "法力不足");
    }
    System.gc();
  }

  /**
   * Handles one battle action according to panelMode.
   */
  private void handleMenuKey(int key) {
    if (defeated) {
      repaint();
    }
    // A pending low-spirit warning swallows the key.
    if (manaLow) {
      manaLow = false;
      return;
    }
    switch (panelMode) {
    case 0:
      switch (key) {
      case keyLeftSoft:
      case 8:
        switch (panelCursor) {
        case 0:
          applyAttack(activeHero, (byte) 2, (byte) 0);
          break;
        case 1:
          panelMode = 1;
          listCursor = 0;
          break;
        case 2:
          panelMode = 2;
          listCursor = 0;
          break;
        case 3:
          // Escape is refused in chapter 1 and against enemy slot 3 in chapters 2-4.
          if (chapter == 2 && charSlot == 3 ||
              chapter == 1 ||
              chapter == 3 && charSlot == 3 ||
              chapter == 4 && charSlot == 3) {
            break;
          }
          endBattle(2);
          break;
        default:
          break;
        }
        break;
      // Up, left, right and down move within the 2x2 command grid; redrawNeeded false makes paint
      // redraw only the HUD.
      case 1:
        switch (panelCursor) {
        case 2:
          panelCursor = 0;
          break;
        case 3:
          panelCursor = 1;
          break;
        default:
          break;
        }
        redrawNeeded = false;
        break;
      case 2:
        switch (panelCursor) {
        case 1:
          panelCursor = 0;
          break;
        case 3:
          panelCursor = 2;
          break;
        default:
          break;
        }
        redrawNeeded = false;
        break;
      case 5:
        switch (panelCursor) {
        case 0:
          panelCursor = 1;
          break;
        case 2:
          panelCursor = 3;
          break;
        default:
          break;
        }
        redrawNeeded = false;
        break;
      case 6:
        switch (panelCursor) {
        case 0:
          panelCursor = 2;
          break;
        case 1:
          panelCursor = 3;
          break;
        default:
          break;
        }
        redrawNeeded = false;
        break;
      default:
        break;
      }
      break;
    case 1:
      switch (key) {
      case keyRightSoft:
        panelMode = 0;
        break;
      case keyLeftSoft:
      case 8:
        // Healing skills go to the target choice, and any other skill is aimed at the enemy
        // (target 2).
        if (skillCostTable[selectedId] > stats[4 + activeHero * 10]) {
          manaLow = true;
          break;
        }
        if (selectedId >= 10 && selectedId <= 13) {
          panelMode = 3;
          savedHero = activeHero;
          break;
        }
        applyAttack(activeHero, (byte) 2, selectedId);
        break;
      case 1:
        --listCursor;
        break;
      case 6:
        ++listCursor;
        break;
      default:
        break;
      }
      break;
    case 2:
      switch (key) {
      case keyRightSoft:
        panelMode = 0;
        break;
      case keyLeftSoft:
      case 8:
        if (buildIndexArray(20, 29, false).length == 0) {
          break;
        }
        // With two heroes still fighting an item needs a target choice; otherwise it is used on
        // the first hero.
        if (lastHeroIndex == 1) {
          panelMode = 3;
          savedHero = activeHero;
          break;
        }
        applyAttack(activeHero, (byte) 0, selectedId);
        break;
      case 1:
        --listCursor;
        break;
      case 5:
        // Right shows the item's description on the map screen's item info view, with map drawing
        // held off by skipInput.
        if (buildIndexArray(20, 29, false).length > 0) {
          screenState = stateGame;
          uiState = uiItemInfo;
          confirmMode = 0;
          pendingItem = (byte) -selectedId;
          skipInput = true;
        }
        break;
      case 6:
        ++listCursor;
        break;
      default:
        break;
      }
      break;
    case 3:
      switch (key) {
      // Backs out to the skill list or the item list, chosen by the sign of selectedId.
      case keyRightSoft:
        if (selectedId > 0) {
          panelMode = 1;
          break;
        }
        panelMode = 2;
        break;
      case keyLeftSoft:
      case 8:
        applyAttack(activeHero, savedHero, selectedId);
        break;
      case 1:
      // Up and right pick the second hero if it still fights, while left and down pick the first.
      case 5:
        if (lastHeroIndex == 1) {
          savedHero = 1;
        }
        break;
      case 2:
      case 6:
        savedHero = 0;
        break;
      default:
        break;
      }
      break;
    case 4:
      if (key != 8 && key != keyLeftSoft) {
        break;
      }
      // A second hero who fell comes back with 1 life and rejoins the turn order.
      if (secondHeroDown) {
        secondHeroDown = false;
        lastHeroIndex = 1;
        if (stats[12] <= 0) {
          stats[12] = 1;
        }
      }
      if (defeated) {
        openMainMenu();
        defeated = false;
        repaint();
      } else {
        screenState = stateGame;
        // triggerId tells condition kind 5 which enemy was beaten, so follow-up events can fire.
        triggerId = enemyId;
        tryTriggers();
        frameWait(200);
      }
      releaseFrames();
      break;
    default:
      break;
    }
  }

  /**
   * Runs one hero action and, after the last hero still fighting, the enemy's reply, then returns
   * to the command grid. Example with two heroes: hero 0 acts and activeHero becomes 1; hero 1
   * acts, activeHero becomes 2, the enemy attacks a random hero, and activeHero returns to 0.
   */
  private void applyAttack(byte attacker, byte target, byte skill) {
    panelMode = -1;
    applyAttackCore(attacker, target, skill);
    panelCursor = 0;
    if (stats[22] <= 0) {
      endBattle(0);
    } else {
      ++activeHero;
      if (activeHero > lastHeroIndex) {
        activeHero = 2;
      } else {
        savedHero = activeHero;
      }
      // The enemy acts after every hero has moved.
      if (activeHero == 2) {
        // The enemy targets a random hero still in the turn order and uses its special skill on
        // half its turns, where an enemySkills value of 0 makes that a plain attack.
        applyAttackCore(2, randomInt(lastHeroIndex + 1),
            randomInt(2) == 0 ? enemySkills[enemyId] : 0);
        // The battle is lost only when the first hero drops; the second is only taken out of the
        // turn order.
        if (stats[2] <= 0) {
          endBattle(1);
          return;
        }
        if (stats[12] <= 0) {
          lastHeroIndex = 0;
          secondHeroDown = true;
        }
        activeHero = 0;
        savedHero = 0;
      }
      panelMode = 0;
      savedHero = activeHero;
    }
  }

  /**
   * Resolves one action and animates it with frameWait calls, each 100 ms paint showing a pose or
   * number. A negative skillId uses that item, 0-2 are physical attacks, 10-13 heal, and others
   * are damage spells. Combatants are 0 and 1 for the heroes and 2 for the enemy, so stats offsets
   * are index * 10.
   */
  private void applyAttackCore(int attacker, int target, int skillId) {
    targetSlot = (byte) target;
    lastAttackId = (byte) skillId;
    hitDir = 0;
    damageSlot = -1;
    // Every non-item action pays its spirit cost, the plain attack included at cost 0.
    if (skillId >= 0) {
      stats[4 + attacker * 10] -= skillCostTable[skillId];
    }
    if (skillId < 0) {
      hitFlags[attacker] = 0;
      --itemCounts[-skillId];
      // Item bonuses are cut to the target's maxima, and the number shown is the real gain, so a
      // medicine on a full hero shows nothing.
      short oldHp = stats[2 + target * 10];
      short oldSp = stats[4 + target * 10];
      stats[2 + 10 * target] += getItemStat((byte) -skillId, 1);
      stats[4 + 10 * target] += getItemStat((byte) -skillId, 3);
      if (stats[2 + 10 * target] > stats[1 + 10 * target]) {
        stats[2 + 10 * target] = stats[1 + 10 * target];
      }
      if (stats[4 + 10 * target] > stats[3 + 10 * target]) {
        stats[4 + 10 * target] = stats[3 + 10 * target];
      }
      short hpGain = (short) (stats[2 + 10 * target] - oldHp);
      short spGain = (short) (stats[4 + 10 * target] - oldSp);
      if (hpGain > 0) {
        lastDamage = hpGain;
        damageSlot = (byte) (1 + target * 3);
        frameWait(100);
        frameWait(100);
        frameWait(100);
      }
      if (spGain > 0) {
        lastDamage = spGain;
        damageSlot = (byte) (2 + target * 3);
        frameWait(100);
        frameWait(100);
        frameWait(100);
      }
    } else if (skillId <= 2) {
      // Hitting the enemy shakes the screen for three paints.
      if (targetSlot == 2) {
        startShake(3);
      }
      if (target == 0) {
        hitDir = -1;
      }
      if (target == 1) {
        hitDir = 1;
      }
      hitFlags[attacker] = 1;
      frameWait(100);
      frameWait(100);
      frameWait(100);
      damageSlot = (byte) (target * 3);
      int damage;
      // Evasion: the attack misses when randomInt(attacker agility * (attacker level + 1) / target
      // level) falls below target agility / (attacker level + 1). Example: agility 20 at level 10
      // against level 5 with agility 30 rolls below 20 * 11 / 5 = 44 against a threshold of 30 /
      // 11 = 2, so 2 in 44 attacks miss.
      if (randomInt(getTotalStat(9 + attacker * 10) * (stats[attacker * 10] + 1) /
          stats[target * 10]) < getTotalStat(9 + target * 10) /
          (stats[attacker * 10] + 1)) {
        damage = 0;
      } else {
        // When attack beats defense by less than 10, damage is attack squared / (3 * defense);
        // otherwise it is (attacker level + 2) * (attack - defense) / (target level + 2). Both add
        // randomInt(2 * attacker level). Example: attack 25 against defense 20 at level 11 gives
        // 625 / 60 = 10 plus 0-21.
        if (getTotalStat(5 + attacker * 10) - getTotalStat(6 + target * 10) < 10) {
          damage = getTotalStat(5 + attacker * 10) * getTotalStat(5 + attacker * 10) /
            (getTotalStat(6 + target * 10) * 3) + randomInt(stats[attacker * 10] * 2);
        } else {
          damage = (stats[attacker * 10] + 2) * (getTotalStat(5 + attacker * 10) - getTotalStat(6 + target * 10)) /
            (stats[target * 10] + 2) + randomInt(stats[attacker * 10] * 2);
        }
        // Skill 1 multiplies by 4/3 and skill 2 by 8/5.
        if (skillId == 1) {
          damage = damage * 4 / 3;
        }
        if (skillId == 2) {
          damage = damage * 8 / 5;
        }
        if (skillId == 3) {
          damage = damage * 23 / 10;
        }
        // A plain attack doubles with a chance of agility in 999.
        if (skillId == 0 && randomInt(999) < getTotalStat(9 + attacker * 10)) {
          damage *= 2;
        }
        // Damage is at least 1, and exactly 1 against defense above 250; the division for enemies
        // above 26 comes after this minimum.
        if (damage < 1) {
          damage = 1;
        }
        if (getTotalStat(6 + target * 10) > 250) {
          damage = 1;
        }
        if (enemyId > 26) {
          damage /= 3;
        }
      }
      lastDamage = (short) damage;
      frameWait(100);
      frameWait(100);
      frameWait(100);
      stats[2 + 10 * target] -= lastDamage;
      if (stats[2 + 10 * target] < 0) {
        stats[2 + 10 * target] = 0;
      }
    } else if (skillId > 9 && skillId <= 13) {
      hitFlags[attacker] = 2;
      frameWait(100);
      frameWait(100);
      frameWait(100);
      short oldHp = stats[2];
      short oldSp = stats[12];
      if (skillId <= 11) {
        // Skill 10 heals the target by 1/5 of its maximum life and skill 11 by 5/5, while skills
        // 12 and 13 heal both heroes by 7/20 and 12/20. Example: maximum life 150 with skill 10
        // gives 150 * 1 / 5 = 30.
        stats[2 + 10 * target] += stats[1 + 10 * target] * (1 + (skillId - 10) * 4) / 5;
      } else {
        stats[2] += stats[1] * (7 + (skillId - 12) * 5) / 20;
        stats[12] += stats[11] * (7 + (skillId - 12) * 5) / 20;
      }
      // Both heroes' life is cut to the maximum, and the gain shown is measured on the first hero
      // (slot 1) and then the second (slot 4).
      if (stats[2] > stats[1]) {
        stats[2] = stats[1];
      }
      if (stats[12] > stats[11]) {
        stats[12] = stats[11];
      }
      short hpGain = (short) (stats[2] - oldHp);
      short spGain = (short) (stats[12] - oldSp);
      if (hpGain > 0) {
        lastDamage = hpGain;
        damageSlot = 1;
        frameWait(100);
        frameWait(100);
        frameWait(100);
      }
      if (spGain > 0) {
        lastDamage = spGain;
        damageSlot = 4;
        frameWait(100);
        frameWait(100);
        frameWait(100);
      }
    } else {
      if (targetSlot == 2) {
        startShake(3);
      }
      if (skillId > 13) {
        hitDir = 0;
      }
      // Skills 3-6 show an effect overlay; effectId selects spriteImages[effectId - 2].
      if (skillId <= 13) {
        switch (skillId) {
        case 3:
        case 4:
          effectId = 15;
          break;
        case 5:
          effectId = 16;
          break;
        case 6:
          effectId = 17;
          break;
        default:
          break;
        }
      }
      hitFlags[attacker] = 2;
      frameWait(100);
      frameWait(100);
      frameWait(100);
      effectId = 0;
      int damage;
      // Spell damage uses the caster's stat 7 times attackScale against the target's stat 8, split
      // into small and large margins as physical damage is. Example: stat 7 of 30 with scale 2
      // against stat 8 of 20 gives 60 - 20 = 40, so 30 * 40 * 2 / (20 * 5) = 24 plus randomInt(2 *
      // level).
      if (getTotalStat(7 + attacker * 10) * attackScale[skillId] - getTotalStat(8 + target * 10) < 10) {
        damage = getTotalStat(7 + attacker * 10) * attackScale[skillId] * getTotalStat(7 + attacker * 10) /
          (getTotalStat(8 + target * 10) * 3) + randomInt(stats[attacker * 10] * 2);
      } else {
        damage = getTotalStat(7 + attacker * 10) * (getTotalStat(7 + attacker * 10) * attackScale[skillId] -
          getTotalStat(8 + target * 10)) * 2 /
          (getTotalStat(8 + target * 10) * 5) + randomInt(stats[attacker * 10] * 2);
      }
      if (enemyId == 30) {
        damage /= 3;
      }
      lastDamage = (short) damage;
      damageSlot = (byte) (target * 3);
      frameWait(100);
      frameWait(100);
      frameWait(100);
      stats[2 + 10 * target] -= lastDamage;
      if (stats[2 + 10 * target] < 0) {
        stats[2 + 10 * target] = 0;
      }
      // Strong spells also hit the other side.
      if (skillId > 22) {
        // When a hero is hit, 1 - target is the other hero, who takes a separate roll against its
        // own stat 8 shown at its own slot.
        damageSlot = (byte) ((1 - target) * 3);
        int otherValue;
        if (getTotalStat(7 + attacker * 10) * attackScale[skillId] -
            getTotalStat(8 + (1 - target) * 10) < 10) {
          otherValue = getTotalStat(7 + attacker * 10) * attackScale[skillId] *
            getTotalStat(7 + attacker * 10) / (getTotalStat(8 + (1 - target) * 10) *
            3) + randomInt(stats[attacker * 10] * 2);
        } else {
          otherValue = getTotalStat(7 + attacker * 10) * (getTotalStat(7 + attacker * 10) * attackScale[skillId] -
            getTotalStat(8 + (1 - target) * 10)) * 2 / (getTotalStat(8 + (1 - target) * 10) *
            5) + randomInt(stats[attacker * 10] * 2);
        }
        if (enemyId == 30) {
          otherValue /= 3;
        }
        lastDamage = (short) otherValue;
        frameWait(100);
        frameWait(100);
        frameWait(100);
        stats[2 + 10 * (1 - target)] -= lastDamage;
        if (stats[2 + 10 * (1 - target)] < 0) {
          stats[2 + 10 * (1 - target)] = 0;
        }
      }
    }
    // Resets the pose and number, then holds the last frame before the caller goes on.
    hitFlags[attacker] = 0;
    hitDir = 0;
    damageSlot = -1;
    lastAttackId = 0;
    frameWait(100);
    frameWait(100);
    frameWait(100);
  }

  /**
   * Closes a battle with code 0 win, 1 loss or 2 escape, where -1 also sets the party to two, and
   * shows the result panel. Escape returns straight to the map with fallen heroes set to 1 life; a
   * loss marks the defeat; a win adds experience, level-ups and a possible drop as result lines.
   */
  private void endBattle(int resultCode) {
    if (resultCode == -1) {
      partySize = 2;
    }
    resultKind = (byte) resultCode;
    panelMode = 4;
    if (resultCode == 2) {
      frameWait(100);
      frameWait(100);
      frameWait(100);
      screenState = stateGame;
      if (stats[2] <= 0) {
        stats[2] = 1;
      }
      if (stats[12] <= 0) {
        stats[12] = 1;
      }
      frameWait(200);
      releaseFrames();
    } else if (resultCode == 1) {
      defeated = true;
      frameWait(200);
    } else {
      if (chapter == 1 && charSlot == 1 && !introSeen) {
        introSeen = true;
      }
      activeHero = 0;
      savedHero = 0;
      resultLines = new String[10];
      resultCount = 0;
      resultLines[0] = new StringBuffer().append("获得")
          .append(expGainTable[enemyId]).append("点经验值").toString();
      stats[30] += expGainTable[enemyId];
      // Experience is capped at 14745; saveGame stores it as hundreds and remainder, and loadGame
      // reads the hundreds byte as unsigned, so the cap round-trips as 147 and 45.
      if (stats[30] > 14745) {
        stats[30] = 14745;
      }
      if (lastHeroIndex == 1) {
        stats[31] += expGainTable[enemyId];
      }
      if (stats[31] > 14745) {
        stats[31] = 14745;
      }
      byte levelUps = checkLevelUnlocks();
      if (levelUps % 2 == 1) {
        ++resultCount;
        resultLines[resultCount] = "龙升级";
      }
      if (levelUps >= 2) {
        ++resultCount;
        resultLines[resultCount] = "微金升级";
      }
      // The dropped item is the table entry modulo 32 (for example 100 % 32 = 4). Enemies above id
      // 18 always drop it, and others with a chance of 4 in 10.
      int itemIndex = enemyDrops[enemyId] % itemCounts.length;
      if (itemIndex > 0 && (enemyId > 18 || randomInt(10) < 4)) {
        ++itemCounts[itemIndex];
        if (itemCounts[itemIndex] > 99) {
          itemCounts[itemIndex] = 99;
        }
        ++resultCount;
        resultLines[resultCount] = new StringBuffer().append("获得")
            .append(itemNames[itemIndex]).toString();
      }
      ++resultCount;
    }
  }

  /**
   * Draws a scroll bar: a centre line over the full height and a thumb of height * extra / (value
   * + total + extra), placed in proportion to value. Example: height 90, five rows shown, 3 above
   * and 4 below give a thumb of 90 * 5 / 12 = 37 at offset (90 - 37) * 3 / 7 = 22.
   */
  private static void drawBar(Graphics graphics, int x, int y, int width,
      int height, int value, int total, int extra) {
    int barHeight = height * extra / (value + total + extra);
    graphics.setColor(colorPanel);
    graphics.drawLine(x + (width >> 1), y, x + (width >> 1), y + height);
    int barTop = (height - barHeight) * value / (value + total);
    graphics.setColor(colorCream);
    graphics.fillRect(x, y + barTop, width, barHeight);
  }

  /**
   * Draws the ornate panel: an optional black fill, a rounded light fill, four nested rounded
   * outlines, and highlight lines across the middle half of the top and bottom edges.
   */
  static void drawFrame(Graphics graphics, int x1, int y1, int x2, int y2,
      boolean fill) {
    if (fill) {
      graphics.setColor(0);
      graphics.fillRect(x1, y1, x2 - x1 + 1, y2 - y1);
    }
    graphics.setColor(16314600);
    graphics.fillRoundRect(x1, y1, x2 - x1, y2 - y1, 3, 3);
    graphics.setColor(550960);
    graphics.drawRoundRect(x1, y1, x2 - x1, y2 - y1, 3, 3);
    graphics.setColor(15903242);
    graphics.drawRoundRect(x1 + 1, y1 + 1, x2 - x1 - 2, y2 - y1 - 2, 3,
        3);
    graphics.setColor(11498064);
    graphics.drawRoundRect(x1 + 2, y1 + 2, x2 - x1 - 4, y2 - y1 - 4, 3,
        3);
    graphics.setColor(1318981);
    graphics.drawRoundRect(x1 + 3, y1 + 3, x2 - x1 - 6, y2 - y1 - 6, 3,
        3);
    graphics.setColor(16569940);
    graphics.drawLine(x1 + (x2 - x1 >> 2), y1 + 1,
        x2 - (x2 - x1 >> 2), y1 + 1);
    graphics.drawLine(x1 + (x2 - x1 >> 2), y2 - 1,
        x2 - (x2 - x1 >> 2), y2 - 1);
  }

  /**
   * Fills the white highlight 2 pixels inside the given corners.
   */
  private static void drawWhiteBox(Graphics graphics, int x1, int y1, int x2, int y2) {
    graphics.setColor(16777215);
    graphics.fillRect(x1 + 2, y1 + 2, x2 - x1 - 3, y2 - y1 - 3);
  }

  /**
   * Draws the options as a column centred on y; the selected one is black and nudged one pixel up
   * and left, and the others are dark green.
   */
  public static void drawOptions(Graphics graphics, String[] options,
      int selected, int x, int y, boolean fill) {
    int rowHeight = lineHeight + 4;
    for (byte index = 0; index < options.length; ++index) {
      int rowY = y - (rowHeight * options.length >> 1) - 10 + index * rowHeight + 13;
      if (index == selected) {
        graphics.setColor(0);
        graphics.drawString(options[index], x - 1, rowY - 1, 17);
      } else {
        graphics.setColor(colorDarkGreen);
        graphics.drawString(options[index], x, rowY, 17);
      }
    }
  }

  /**
   * Draws the skill list for the hero in menuCursor with portrait and spirit, keeping itemCursor
   * on the second visible row where it can and greying skills the hero cannot afford.
   */
  private void drawMagicMenu(Graphics graphics) {
    graphics.drawImage(frameImage, 13, 29, 20);
    graphics.translate(screenWidth - boxWidth >> 1, screenHeight - boxHeight >> 1);
    drawText("法术", 62, 5, 13222820, colorDarkGreen, 20, graphics);
    manBank.drawTile(graphics, menuCursor == 0 ? 8 : 18, 5, 8, 20, false);
    graphics.setColor(colorDarkGreen);
    graphics.drawString(
        new StringBuffer("灵:").append(stats[menuCursor * 10 + 4]).append('/').
        append(stats[menuCursor * 10 + 3]).toString(), 62, 36, 20);
    int count = skillList.length;
    int topIndex = itemCursor - 1;
    int listHeight = boxHeight - 60;
    int visibleRows = listHeight / lineHeight;
    // One row fewer shows when the list height is an exact multiple of the line height. Example:
    // 90 / 15 = 6 becomes 5 rows spaced 18 apart.
    if (listHeight % lineHeight == 0) {
      --visibleRows;
    }
    int rowSpacing = listHeight / visibleRows;
    if (topIndex > count - visibleRows) {
      topIndex = count - visibleRows;
    }
    if (topIndex < 0) {
      topIndex = 0;
    }
    int cursorY = (itemCursor - topIndex) * rowSpacing + 67;
    drawWhiteBox(graphics, 10, cursorY, boxWidth - 14,
        cursorY + rowSpacing + 1);
    for (byte rowIndex = 0;
        rowIndex < visibleRows && topIndex + rowIndex < count; ++rowIndex) {
      if (skillCostTable[skillList[topIndex + rowIndex]] >
          stats[4 + menuCursor * 10]) {
        graphics.setColor(7237230);
      } else if (topIndex + rowIndex == itemCursor) {
        graphics.setColor(0);
      } else {
        graphics.setColor(colorDarkGreen);
      }
      graphics.drawString(skillNames[skillList[topIndex + rowIndex]], 14,
          rowIndex * rowSpacing + 70, 20);
      graphics.drawString(Integer.toString(skillCostTable[
          skillList[topIndex + rowIndex]]), boxWidth - 20,
          rowIndex * rowSpacing + 70, 24);
    }
    if (count > visibleRows) {
      drawBar(graphics, boxWidth - 10, 54, 3, listHeight, itemCursor,
          count - topIndex - visibleRows, visibleRows);
    }
  }

  /**
   * Caches battle images for drawBattle and drawField: 0 and 1 are drawn at fixed HUD spots, 2 at
   * the command cursor, 3 and 4 beside the life and spirit numbers, 5-8 at the four commands, 9 is
   * the idle enemy, 10-12 the hero poses, 13-15 the spell effects, and 16 the attacking enemy.
   */
  public void loadFrames() {
    spriteImages[0] = manBank.getImage(29);
    spriteImages[1] = manBank.getImage(8);
    spriteImages[2] = manBank.getImage(30);
    spriteImages[3] = manBank.getImage(31);
    spriteImages[4] = manBank.getImage(32);
    spriteImages[5] = manBank.getImage(25);
    spriteImages[6] = manBank.getImage(26);
    spriteImages[7] = manBank.getImage(27);
    spriteImages[8] = manBank.getImage(28);
    spriteImages[9] = enemyBank.getImage(enemySlot);
    spriteImages[10] = manBank.getImage(9);
    spriteImages[11] = manBank.getImage(10);
    spriteImages[12] = manBank.getImage(11);
    spriteImages[13] = manBank.getImage(15);
    spriteImages[14] = manBank.getImage(16);
    spriteImages[15] = manBank.getImage(17);
    spriteImages[16] = enemyBank.getImage(enemySlot + 1);
  }

  /**
   * Drops the cached battle images so the garbage collector can reclaim them after a battle.
   */
  public void releaseFrames() {
    for (int index = 0; index < spriteImages.length; ++index) {
      spriteImages[index] = null;
    }
    System.gc();
  }

  /**
   * Draws the battle HUD: the enemy portrait and life, the life and spirit of the hero in
   * leftSlot, the four command icons, and on every other paint the cursor on rightSlot, which -1
   * hides.
   */
  private void drawField(Graphics graphics, int leftSlot, int rightSlot) {
    graphics.drawImage(spriteImages[0], 0, 154, 20);
    graphics.drawImage(spriteImages[1], 128, 143, 20);
    // charSlot keeps the last enemy slot seen while the enemy was idle, which selects the portrait
    // offset in charOffsets.
    if (stats[22] > 0 && hitFlags[2] == 0) {
      charSlot = enemySlot;
    }
    graphics.setClip(5, 2, 23, 23);
    graphics.drawImage(spriteImages[9], 5 +
        charOffsets[chapter][(charSlot - 1) * 2], 2 +
        charOffsets[chapter][(charSlot - 1) * 2 + 1], 20);
    graphics.setClip(0, 0, 54, 27);
    graphics.drawImage(panelImage, 0, 0, 20);
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.drawImage(spriteImages[3], 34, 14, 20);
    drawNumber(stats[22], stats[21], 46, 14, graphics);
    graphics.drawImage(spriteImages[4], 84, 185, 20);
    graphics.drawImage(spriteImages[3], 84, 169, 20);
    drawNumber(stats[leftSlot * 10 + 2], stats[leftSlot * 10 + 1],
        92, 169, graphics);
    drawNumber(stats[leftSlot * 10 + 4], stats[leftSlot * 10 + 3],
        92, 185, graphics);
    for (int index = 0; index <= 3; ++index) {
      graphics.drawImage(spriteImages[5 + index], menuXs[index] & 0xFF,
          menuYs[index], 20);
    }
    if (rightSlot >= 0 && blinkFlag) {
      graphics.drawImage(spriteImages[2], (cursorXs[rightSlot] & 0xFF) - 5,
          cursorYs[rightSlot], 20);
    }
    blinkFlag = !blinkFlag;
  }

  // Draws "current/max" with the digit strip image.
  public void drawNumber(int current, int max, int x, int y,
      Graphics graphics) {
    // numberImage is a strip of 4-pixel glyphs drawn 5 pixels apart; shifting it left by 4 * d
    // shows digit d, and the glyph at 40 is the separator. Example: 85 over 120 draws 8, 5, the
    // separator, then 1, 2, 0.
    int slotEnd = drawDigits(graphics, current / 100, current / 10 % 10,
        current % 10, 0, x, y);
    int hundreds = max / 100;
    int tens = max / 10 % 10;
    int ones = max % 10;
    graphics.setClip(x + 5 * slotEnd, y, 4, 6);
    graphics.drawImage(numberImage, x + 5 * slotEnd - 40, y, 20);
    ++slotEnd;
    drawDigits(graphics, hundreds, tens, ones, slotEnd, x, y);
    graphics.setClip(0, 0, screenWidth, screenHeight);
  }

  /**
   * Draws a number of up to three digits without leading zeros, starting at slot, and returns how
   * many slots it used. Example: 7 returns 1 and 45 returns 2.
   */
  public int drawDigits(Graphics graphics, int d1, int d2, int d3, int slot, int x, int y) {
    if (d1 > 0) {
      graphics.setClip(x + 5 * slot, y, 4, 6);
      graphics.drawImage(numberImage, x + 5 * slot - 4 * d1, y, 20);
      graphics.setClip(x + 5 * (slot + 1), y, 4, 6);
      graphics.drawImage(numberImage, x + 5 * (slot + 1) - 4 * d2, y, 20);
      graphics.setClip(x + 5 * (slot + 2), y, 4, 6);
      graphics.drawImage(numberImage, x + 5 * (slot + 2) - 4 * d3, y, 20);
      return 3;
    }
    if (d2 > 0) {
      graphics.setClip(x + 5 * slot, y, 4, 6);
      graphics.drawImage(numberImage, x + 5 * slot - 4 * d2, y, 20);
      graphics.setClip(x + 5 * (slot + 1), y, 4, 6);
      graphics.drawImage(numberImage, x + 5 * (slot + 1) - 4 * d3, y, 20);
      return 2;
    }
    graphics.setClip(x + 5 * slot, y, 4, 6);
    graphics.drawImage(numberImage, x + 5 * slot - 4 * d3, y, 20);
    return 1;
  }

  /**
   * Previews a map-screen heal with the same twentieths as handleGameKey, as current -> new life
   * for each hero; single-target skills highlight the chosen hero, while 12 and 13 highlight both
   * rows.
   */
  private void drawMagicDetail(Graphics graphics) {
    graphics.translate(screenWidth - boxWidth >> 1, screenHeight - boxHeight >> 1);
    drawFrame(graphics, -7, 30, boxWidth + 7, boxHeight - 30, true);
    graphics.setColor(colorBrown);
    graphics.drawString("法术", 15, 40, 20);
    graphics.setColor(colorDarkGreen);
    graphics.drawString(skillNames[selectedItem], 60, 40, 20);
    int bonus = 0;
    if (selectedItem == 10) {
      bonus = 4;
    }
    if (selectedItem == 11) {
      bonus = 16;
    }
    if (selectedItem == 12) {
      bonus = 7;
    }
    if (selectedItem == 13) {
      bonus = 12;
    }
    short newHp = (short) (stats[2] + stats[1] * bonus / 20);
    short newSp = (short) (stats[12] + stats[11] * bonus / 20);
    if (newHp > stats[1]) {
      newHp = stats[1];
    }
    if (newSp > stats[11]) {
      newSp = stats[11];
    }
    int rowHeight = lineHeight + 4;
    if (selectedItem <= 11) {
      int rowTop = 57 + subCursor * rowHeight;
      drawWhiteBox(graphics, -2, rowTop, boxWidth + 2, rowTop + lineHeight + 5);
      graphics.setColor(subCursor == 0 ? colorDarkGreen : colorBrown);
      graphics.drawString(
          new StringBuffer().append("龙 命: ").append(stats[2]).append("->").
          append(newHp).toString(), 2, 60, 20);
      graphics.setColor(subCursor == 1 ? colorDarkGreen : colorBrown);
      graphics.drawString(
          new StringBuffer().append("微金 命: ").append(stats[12]).append("->").
          append(newSp).toString(), 2, 60 + rowHeight, 20);
    } else {
      drawWhiteBox(graphics, -2, 57, boxWidth + 2, 72 + rowHeight);
      graphics.setColor(colorDarkGreen);
      graphics.drawString(
          new StringBuffer().append("龙 命:").append(stats[2]).append("->").
          append(newHp).toString(), 2, 60, 20);
      graphics.drawString(
          new StringBuffer().append("微金 命:").append(stats[12]).append("->").
          append(newSp).toString(), 2,
          60 + rowHeight, 20);
    }
  }

  /**
   * Lists errorLines under a title, with a back label at the bottom right.
   */
  private void drawError(Graphics graphics) {
    drawFrame(graphics, 0, 0, 174, 206, true);
    graphics.setColor(colorBrown);
    graphics.drawString("出错了", 88, 9, 17);
    for (int index = 0; index < errorLines.length; ++index) {
      graphics.drawString(errorLines[index], 9, 26 + index * lineHeight, 20);
    }
    graphics.setColor(colorDarkGreen);
    graphics.drawString("返回", 173, 205, 40);
  }

  /**
   * Screen wipe: 27 bands 8 pixels apart, each filled from its top with 2 * waitCounter black
   * lines, so waitCounter 4 covers each band completely (8 of 8 rows).
   */
  private void drawGrid(Graphics graphics) {
    graphics.setColor(0);
    for (byte col = 0; col < 27; ++col) {
      for (byte row = 0; row <= (waitCounter << 1) - 1; ++row) {
        int y = (col << 3) + row;
        graphics.drawLine(72, y + 16, 248, y + 16);
      }
    }
  }

  /**
   * Loading screen: background, chapter number (chapter + 1) and a bar shown 5 pixels wider on
   * each paint. Once loadMap has finished (loadPhase 1) and the bar is at least 130 pixels wide it
   * switches to the game, so the screen lasts at least 26 paints.
   */
  private void drawLoading(Graphics graphics) {
    if (menuBackground == null) {
      menuBackground = loadImage("/m.png");
    }
    graphics.drawImage(menuBackground, 0, 0, 0);
    graphics.setColor(16711680);
    graphics.drawString(new StringBuffer().append("第").append(chapter + 1).
        append("章").toString(),
        160, 104, 17);
    graphics.drawString("读取中", 160, 124, 17);
    graphics.drawImage(loadingImage1, 82, 185, 20);
    graphics.setClip(96, 14, loadProgress, 188);
    graphics.drawImage(loadingImage2, 96, 188, 20);
    graphics.setClip(0, 0, 320, 208);
    if (loadPhase == 1 && loadProgress >= 130) {
      screenState = stateGame;
    }
    loadProgress += 5;
  }

  /**
   * Shows a one-line message centred on a panel at mid-screen.
   */
  static void drawMessage(Graphics graphics, String message) {
    graphics.drawImage(panelImage6, 88, screenHeight - lineHeight - 20 >> 1, 17);
    graphics.setColor(colorBrown);
    graphics.drawString(message, 88, screenHeight - lineHeight >> 1, 17);
  }

  /**
   * Lists the three items the chosen hero wears, beside slot icons 20-22.
   */
  private void drawEquipMenu(Graphics graphics, int memberIndex) {
    drawPlayerHeader(graphics, memberIndex);
    drawText("装备", 62, 5, 13222820, colorDarkGreen, 20, graphics);
    graphics.translate(screenWidth - boxWidth >> 1, screenHeight - boxHeight >> 1);
    int originX = 23;
    int originY = 44;
    manBank.drawIcon(graphics, 20, originX - 25, originY - 2);
    manBank.drawIcon(graphics, 21, originX - 25, originY + 23);
    manBank.drawIcon(graphics, 22, originX - 25, originY + 48);
    graphics.setColor(colorDarkGreen);
    graphics.drawString("武器：", originX, originY, 20);
    graphics.drawString("服装：", originX, originY + 25, 20);
    graphics.drawString("饰品：", originX, originY + 50, 20);
    graphics.setColor(colorDarkGreen);
    int labelWidth = font.stringWidth("武器：") + 3;
    graphics.drawString(itemNames[equipment[0 + memberIndex * 3]],
        originX + labelWidth, originY, 20);
    graphics.drawString(itemNames[equipment[1 + memberIndex * 3]],
        originX + labelWidth, originY + 25, 20);
    graphics.drawString(itemNames[equipment[2 + memberIndex * 3]],
        originX + labelWidth, originY + 50, 20);
    graphics.translate(0, 0);
  }

  private void drawPlayerHeader(Graphics graphics, int memberIndex) {
    graphics.translate(screenWidth - boxWidth >> 1, screenHeight - boxHeight >> 1);
    graphics.drawImage(frameImage, 0, 0, 20);
    manBank.drawTile(graphics, memberIndex == 0 ? 8 : 18, 7, 14,
        20, false);
    graphics.setColor(memberIndex == 0 ? colorDarkGreen : colorBrown);
    graphics.drawString(
        new StringBuffer().append(stats[0]).append("级").toString(),
        boxWidth - 30, 30, 24);
    graphics.translate(0, 0);
  }

  /**
   * Shows experience against the next level's threshold, life and spirit as current and maximum,
   * and attack, defense and agility including equipment through getTotalStat.
   */
  private void drawStats(Graphics graphics, int memberIndex) {
    drawPlayerHeader(graphics, memberIndex);
    drawText("人物属性", 50, 5, 13222820, colorDarkGreen, 20, graphics);
    int labelX = 8;
    int valueX = 94;
    int rowY = 76;
    int rowStep = 19;
    graphics.setColor(colorDarkGreen);
    StringBuffer buffer = new StringBuffer();
    graphics.drawString(
        buffer.append("经验: ").append(stats[30 + memberIndex]).append('/').
        append(levelNeededTable[stats[10 * memberIndex] + 1]).toString(),
        labelX, rowY, 20);
    buffer.setLength(0);
    graphics.drawString(
        buffer.append("生命: ").append(stats[memberIndex * 10 + 2]).append('/').
        append(stats[memberIndex * 10 + 1]).toString(),
        labelX, rowY + rowStep, 20);
    buffer.setLength(0);
    graphics.drawString(
        buffer.append("灵力: ").append(stats[memberIndex * 10 + 4]).append('/').
        append(stats[memberIndex * 10 + 3]).toString(),
        labelX, rowY + rowStep * 2, 20);
    buffer.setLength(0);
    graphics.drawString(buffer.append("攻击: ").append(getTotalStat(memberIndex * 10 + 5)).toString(),
        valueX, rowY, 20);
    buffer.setLength(0);
    graphics.drawString(buffer.append("防御: ").append(getTotalStat(memberIndex * 10 + 6)).toString(),
        valueX, rowY + rowStep, 20);
    buffer.setLength(0);
    graphics.drawString(buffer.append("敏捷: ").append(getTotalStat(memberIndex * 10 + 9)).toString(),
        valueX, rowY + rowStep * 2, 20);
  }

  /**
   * Item description panel. A slotKind of -1 takes the category from the id ranges (below 9
   * weapon, below 15 body, below 20 accessory, otherwise medicine). With showActions and two
   * heroes, a small box offers use or equip for either hero, highlighted by scriptSubIndex.
   */
  private void drawItemInfo(Graphics graphics, boolean showActions, byte itemId, int slotKind) {
    graphics.translate(screenWidth - boxWidth >> 1, screenHeight - boxHeight >> 1);
    if (slotKind == -1) {
      if (itemId < 9) {
        slotKind = 0;
      } else if (itemId < 15) {
        slotKind = 1;
      } else if (itemId < 20) {
        slotKind = 2;
      } else {
        slotKind = 3;
      }
    }
    graphics.drawImage(frameImage, 0, 0, 20);
    drawText("说明", 60, 5, 13222820, colorDarkGreen, 20, graphics);
    int rowHeight = lineHeight + 1;
    int charWidth = font.charWidth('勇');
    int actionX = 74;
    int actionY = 6;
    int actionWidth = charWidth * 3 + 10;
    if (showActions && partySize != 1) {
      graphics.setColor(colorCream);
      graphics.drawRect(actionX, actionY, actionWidth, lineHeight * 3 + 7);
      graphics.drawRect(actionX, actionY, actionWidth, lineHeight + 3);
      graphics.drawString(slotKind == 3 ? "使 用" : "装 备", actionX +
          (actionWidth >> 1), 8, 17);
      int highlightY = actionY + lineHeight + 3 +
          scriptSubIndex * (lineHeight + 2);
      drawWhiteBox(graphics, actionX + 2, highlightY + 2,
          actionX + actionWidth - 2, highlightY + lineHeight + 2);
      graphics.setColor(scriptSubIndex == 0 ? colorDarkGreen : colorBrown);
      graphics.drawString("龙", actionX + (actionWidth >> 1),
          actionY + lineHeight + 5, 17);
      graphics.setColor(scriptSubIndex == 1 ? colorDarkGreen : colorBrown);
      graphics.drawString("微金", actionX + (actionWidth >> 1),
          actionY + (lineHeight << 1) + 6, 17);
    }
    int nameY = 32;
    graphics.setColor(colorDarkGreen);
    // Narrow fonts leave room for the category icon before the name.
    if (charWidth < 14) {
      manBank.drawIcon(graphics, slotKind + 20, 7, nameY);
      graphics.drawString(itemNames[itemId], 26, nameY, 20);
    } else {
      graphics.drawString(itemNames[itemId], 7, nameY, 20);
    }
    graphics.setColor(colorBrown);
    graphics.drawString(
        new StringBuffer().append(showActions ? "数量:" : "拥有数量:").append(
        String.valueOf(itemCounts[itemId])).toString(), 7, nameY + rowHeight,
        20);
    // The description is wrapped to fit the box width.
    String[] lines =
        wrapText(itemDescriptions[itemId], boxWidth - 8, font, '\n');
    for (int lineIndex = 0; lineIndex < lines.length; ++lineIndex) {
      graphics.drawString(lines[lineIndex], 7, lineIndex * lineHeight + 70, 20);
    }
  }

  /**
   * Draws the inventory (slotKind below 0, tabs from ShopMenu) or a shop category. For a shop it
   * rebuilds shopList on every paint, with every id in range for buying and only owned items for
   * selling; handleGameKey reads this list, so the keys always act on what was last drawn.
   */
  private void drawItemList(Graphics graphics, int slotKind) {
    graphics.translate(screenWidth - boxWidth >> 1, screenHeight - boxHeight >> 1);
    if (slotKind < 0) {
      ShopMenu.draw(graphics, false);
    } else {
      shopList = buildIndexArray(shopItemStart[slotKind], shopItemEnd[
          slotKind] - 1, slotKind < 4);
      drawFrame(graphics, 0, 0, boxWidth - 1, boxWidth - 1, false);
      graphics.setColor(colorCream);
      graphics.drawLine(1, lineHeight + 8, boxWidth - 1, lineHeight + 8);
      graphics.setColor(colorBrown);
      graphics.drawString(shopCategories[slotKind], 1, 6, 20);
    }
    int topIndex = itemCursor - 1;
    int listHeight = boxHeight - 38;
    // Row count from 82 pixels, spacing from the list height. Example: line height 13 with
    // boxHeight 150 gives 82 / 13 = 6 rows spaced 112 / 6 = 18 apart.
    int visibleRows = 82 / lineHeight;
    if (listHeight % lineHeight == 0) {
      --visibleRows;
    }
    int rowSpacing = listHeight / visibleRows;
    if (shopList.length != 0) {
      if (topIndex + visibleRows > shopList.length) {
        topIndex = shopList.length - visibleRows;
      }
      if (topIndex < 0) {
        topIndex = 0;
      }
      for (int rowIndex = 0; rowIndex < visibleRows; ++rowIndex) {
        int rowY = 46 + rowIndex * rowSpacing;
        if (topIndex + rowIndex >= shopList.length) {
          break;
        }
        if (topIndex + rowIndex == itemCursor) {
          drawWhiteBox(graphics, 12, 44 + rowIndex * rowSpacing,
              boxWidth - 16, 44 + rowIndex * rowSpacing +
              lineHeight + 3);
        }
        graphics.setColor(topIndex + rowIndex == itemCursor ? 0 : colorBrown);
        if (topIndex + rowIndex == itemCursor && slotKind >= 0) {
          graphics.drawLine(boxWidth - 19, rowY + 4, boxWidth - 19,
              rowY + 8);
          graphics.drawLine(boxWidth - 18, rowY + 5, boxWidth - 18,
              rowY + 7);
          graphics.drawLine(boxWidth - 17, rowY + 6, boxWidth - 17,
              rowY + 6);
        }
        if (slotKind < 0) {
          graphics.drawString(itemNames[shopList[topIndex + rowIndex]], 14,
              rowY, 20);
          graphics.drawString(
              Integer.toString(itemCounts[shopList[topIndex + rowIndex]]),
              boxWidth - 26, rowY, 20);
        } else {
          graphics.drawString(
              new StringBuffer().append(itemNames[shopList[topIndex +
              rowIndex]]).
              append(" (")
              .append(itemCounts[shopList[topIndex + rowIndex]]).
              append(")").toString(), 14, rowY,
              20);
          // Selling pays half the price.
          graphics.drawString(Integer.toString(slotKind == 4 ?
              itemPrices[shopList[topIndex +
              rowIndex]] >> 1 : itemPrices[shopList[topIndex + rowIndex]]),
              boxWidth - 26, rowY, 24);
        }
      }
    } else {
      graphics.setColor(colorBrown);
      graphics.drawString("空", boxWidth >> 1, 50, 17);
    }
    if (shopList.length > visibleRows) {
      drawBar(graphics, boxWidth - 7, 32, 3, listHeight, topIndex,
          shopList.length - topIndex - 5, 5);
    }
  }

  /**
   * Runs the first active event, in table order, whose conditions hold. If that script pauses or
   * leaves the map the scan stops; otherwise later events may also run in the same pass. Events
   * with a negative type are spent.
   */
  private void tryTriggers() {
    if (activeEvent >= 0) {
      return;
    }
    byte layer = layerIndex;
    byte eventCount = mapLayers[layer].eventCount;
    for (byte eventIndex = 0; eventIndex < eventCount; ++eventIndex) {
      if (mapLayers[layer].eventType[eventIndex] >= 0 &&
          checkCondition(layer, eventIndex)) {
        activeEvent = eventIndex;
        eventStep = 0;
        targetX = -1;
        targetY = -1;
        triggerId = -1;
        if (!runScript(layer, false)) {
          return;
        }
      }
    }
  }

  /**
   * Every condition of the event must hold, and an empty list passes; checks only happen while the
   * hero is not mid-step, because the checkpoint trails the position during moves. Kind 1 holds on
   * the first pass after entering, 2 when the hero is inside the rectangle from (param, argA) to
   * (argB, argC), 3 when the faced tile is (param, argA), 4 when flag param equals argA > 0, 5
   * when the enemy just beaten is param; unknown kinds pass.
   */
  private boolean checkCondition(int layer, byte eventIndex) {
    if (checkpointX == heroX && checkpointY == heroY) {
      for (byte condIndex = 0;
          condIndex < mapLayers[layer].eventConditions[eventIndex].length;
          ++condIndex) {
        byte argIndex = mapLayers[layer].eventConditions[eventIndex][condIndex];
        switch (mapLayers[layer].conditionKind[argIndex]) {
        case 1:
          if (!firstFrame) {
            return false;
          }
          break;
        case 2:
          if (heroX <= mapLayers[layer].conditionArgB[argIndex] &&
              heroX >= mapLayers[layer].conditionParam[argIndex] &&
              heroY <= mapLayers[layer].conditionArgC[argIndex] &&
              heroY >= mapLayers[layer].conditionArgA[argIndex]) {
            break;
          }
          return false;
        case 3:
          if (targetX != mapLayers[layer].conditionParam[argIndex]) {
            return false;
          }
          if (targetY != mapLayers[layer].conditionArgA[argIndex]) {
            return false;
          }
          break;
        case 4:
          if (flags[mapLayers[layer].conditionParam[argIndex]] !=
              mapLayers[layer].conditionArgA[argIndex] > 0) {
            return false;
          }
          break;
        case 5:
          if (triggerId != mapLayers[layer].conditionParam[argIndex]) {
            return false;
          }
          break;
        default:
          break;
        }
      }
      return true;
    }
    return false;
  }

  /**
   * Executes the active event's actions from eventStep until one must wait for the player or
   * leaves the map, returning false then, or true when the script ran out or after a teleport.
   * advance steps past the action the player just confirmed. A finished type 0 event is marked
   * spent, so it runs only once.
   */
  private boolean runScript(int layer, boolean advance) {
    if (advance) {
      ++eventStep;
    }
    while (eventStep < mapLayers[layer].eventActions[activeEvent].length) {
      byte argIndex = mapLayers[layer].eventActions[activeEvent][eventStep];
      scriptSubIndex = 0;
      switch (mapLayers[layer].actionKind[argIndex]) {
      // Kind 1 ends the chapter: the last chapter returns to the main menu, and others autosave
      // into slot chapter + 101, play the wipe and loading screen, then load the next chapter.
      case 1:
        if (chapter == 4) {
          openMainMenu();
          return false;
        }
        stepCounter = -5;
        autosaving = 1;
        frameWait(300);
        saveGame((byte) (chapter + 101));
        autosaving = 0;
        waitCounter = 1;
        while (waitCounter <= 4) {
          frameWait(100);
          ++waitCounter;
        }
        waitCounter = 0;
        screenState = stateLoading;
        TileMap.tileRenderer = null;
        waitCounter = 4;
        while (waitCounter >= 0) {
          frameWait(100);
          --waitCounter;
        }
        try {
          loadMap((byte) (chapter + 1));
        } catch (IOException ex) {
          screenState = stateError;
        }
        repaint();
        return false;
      case 2:
        flags[mapLayers[layer].actionParam[argIndex]] =
            mapLayers[layer].actionArgA[argIndex] != 0;
        break;
      // Kind 3 teleports to (argA, argB) on layer param with facing argC; a negative x keeps a
      // fixed camera anchor for layers 1 and 2. The rest of this event is dropped, and a new
      // layer's entry triggers are checked at once.
      case 3: {
        waitCounter = 1;
        while (waitCounter <= 4) {
          frameWait(100);
          ++waitCounter;
        }
        waitCounter = 0;
        stepCounter = -5;
        byte previousLayer = layerIndex;
        layerIndex = mapLayers[previousLayer].actionParam[argIndex];
        heroX = mapLayers[previousLayer].actionArgA[argIndex];
        heroY = mapLayers[previousLayer].actionArgB[argIndex];
        checkpointX = heroX;
        checkpointY = heroY;
        heroDir = mapLayers[previousLayer].actionArgC[argIndex];
        firstFrame = true;
        updateTiles(layerIndex);
        if (heroX >= 0) {
          mapLayers[layerIndex].anchorX = heroX;
          mapLayers[layerIndex].anchorY = heroY;
        } else if (layerIndex == 1) {
          mapLayers[1].anchorX = 3;
          mapLayers[1].anchorY = 4;
        } else if (layerIndex == 2) {
          mapLayers[2].anchorY = 5;
          mapLayers[2].anchorX = 5;
        }
        activeEvent = -1;
        if (previousLayer != layerIndex) {
          tryTriggers();
        }
        waitCounter = 0;
        frameWait(200);
        firstFrame = false;
        return true;
      }
      // Kind 4 walks the hero one tile at a time, first along x and then along y, showing the
      // mid-step pose and then the standing one for each tile. Example: from (2, 5) to (4, 3)
      // takes two steps right, then two steps up.
      case 4: {
        byte targetCol = mapLayers[layer].actionParam[argIndex];
        byte targetRow = mapLayers[layer].actionArgA[argIndex];
        frameWait(200);
        while (heroX != targetCol) {
          heroDir = (byte) (heroX > targetCol ? 1 : 5);
          heroX += (targetCol - heroX) / Math.abs(targetCol - heroX);
          mapLayers[layer].anchorX = heroX;
          mapLayers[layer].anchorY = heroY;
          frameWait(200);
          heroDir = (byte) (heroDir == 1 ? 0 : 4);
          checkpointX = heroX;
          frameWait(200);
        }
        while (heroY != targetRow) {
          heroDir = (byte) (heroY > targetRow ? 3 : 7);
          heroY += (targetRow - heroY) / Math.abs(targetRow - heroY);
          mapLayers[layer].anchorX = heroX;
          mapLayers[layer].anchorY = heroY;
          frameWait(200);
          heroDir = (byte) (heroDir == 3 ? 2 : 6);
          checkpointY = heroY;
          frameWait(200);
        }
        break;
      }
      // Kind 5 pans the camera one tile per 200 ms to (param, argA); a param of -1 targets object
      // argA's tile, or the hero's tile when both are -1.
      case 5: {
        byte targetCol = mapLayers[layer].actionParam[argIndex];
        byte targetRow = mapLayers[layer].actionArgA[argIndex];
        if (targetCol == -1) {
          if (targetRow != -1) {
            targetCol = mapLayers[layer].objectTileX[targetRow];
            targetRow = mapLayers[layer].objectTileY[targetRow];
          } else {
            targetCol = heroX;
            targetRow = heroY;
          }
        }
        while (mapLayers[layer].anchorX > targetCol) {
          --mapLayers[layer].anchorX;
          frameWait(200);
        }
        while (mapLayers[layer].anchorX < targetCol) {
          ++mapLayers[layer].anchorX;
          frameWait(200);
        }
        while (mapLayers[layer].anchorY > targetRow) {
          --mapLayers[layer].anchorY;
          frameWait(200);
        }
        while (mapLayers[layer].anchorY < targetRow) {
          ++mapLayers[layer].anchorY;
          frameWait(200);
        }
        break;
      }
      // Kinds 6-8 wait for a key, and handleGameKey resumes them with advance set.
      case 6:
        scriptSubIndex = 0;
        frameWait(200);
        return false;
      case 7:
        scriptSubIndex = 0;
        frameWait(200);
        return false;
      case 8:
        scriptSubIndex = 0;
        frameWait(200);
        return false;
      // Kind 9 changes tile (param, argA) to argB.
      case 9:
        mapLayers[layer].tileGrid[mapLayers[layer]
            .actionParam[argIndex]][mapLayers[layer]
            .actionArgA[argIndex]] = mapLayers[layer].actionArgB[argIndex];
        frameWait(200);
        break;
      case 10:
        mapLayers[layer].objectSprite[mapLayers[layer]
            .actionParam[argIndex]] = mapLayers[layer].actionArgA[argIndex];
        // Kinds 10 and 11 set an object's sprite or state; clearing cachedLayer forces the map
        // cache to redraw.
        cachedLayer = -1;
        frameWait(200);
        break;
      case 11:
        mapLayers[layer].objectState[mapLayers[layer]
            .actionParam[argIndex]] = mapLayers[layer].actionArgA[argIndex];
        cachedLayer = -1;
        frameWait(200);
        break;
      // Kind 12 gives one of item param, skipped for ids 40 or more or when 99 are already held.
      case 12:
        if (mapLayers[layer].actionParam[argIndex] >= 40 ||
            itemCounts[mapLayers[layer].actionParam[argIndex]] >= 99) {
          break;
        }
        ++itemCounts[mapLayers[layer].actionParam[argIndex]];
        break;
      // Kind 13 starts a battle with enemy param drawn in sprite slot argA.
      case 13:
        loadStage(mapLayers[layer].actionParam[argIndex],
            mapLayers[layer].actionArgA[argIndex]);
        break;
      case 14:
        uiState = uiShop;
        menuCursor = mapLayers[layer].actionParam[argIndex];
        itemCursor = 0;
        return false;
      case 15:
        return false;
      // Kind 17 adds argA to stats[param]; a param of 99 instead levels the second hero up to the
      // first hero's level and sets its experience to that level's threshold.
      case 17:
        if (mapLayers[layer].actionParam[argIndex] == 99) {
          while (stats[10] < stats[0]) {
            levelUp((byte) 1);
          }
          stats[31] = levelNeededTable[stats[10]];
          break;
        }
        stats[mapLayers[layer].actionParam[argIndex]] +=
            mapLayers[layer].actionArgA[argIndex];
        break;
      case 18:
        heroDir = mapLayers[layer].actionParam[argIndex];
        break;
      // Kind 19 sets the quest text from the layer's text blob, with the end index inclusive.
      case 19:
        questText = mapLayers[layer].textBlob.substring(
            mapLayers[layer].textStart[mapLayers[layer].actionParam[argIndex]],
            mapLayers[layer].textEnd[mapLayers[layer].actionParam[argIndex]] + 1);
        break;
      case 20:
        unlockedSkills[mapLayers[layer].actionParam[argIndex]] = 1;
        break;
      case 21:
        partySize = mapLayers[layer].actionParam[argIndex];
        break;
      default:
        break;
      }
      ++eventStep;
    }
    if (mapLayers[layer].eventType[activeEvent] == 0) {
      mapLayers[layer].eventType[activeEvent] = -1;
    }
    activeEvent = -1;
    return true;
  }

  /**
   * Replaces the whole 'ShengYuRMS' store with a fresh one, so the records get ids 1, 2 and 3: a
   * 168-byte header, the quest text as UTF, and for manual saves the map state. Numbers go in as a
   * hundreds byte and a remainder byte, so 230 becomes 2 and 30. Returns true only when every
   * record was written.
   */
  private boolean saveGame(byte slot) {
    try {
      RecordStore.deleteRecordStore("ShengYuRMS");
    } catch (RecordStoreException ex) {
    }
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("ShengYuRMS", true);
      // Header: 0 slot, 1 layer, 2-3 position, 4 party size, 5 quest text length, 6-7 money, 8-47
      // stats 0-19, 48-51 experience, 52-82 counts of items 1-31, 83-88 equipment, 89-102 skills,
      // 103-166 flags, 167 facing.
      byte[] header = new byte[168];
      header[0] = slot;
      header[1] = layerIndex;
      header[2] = heroX;
      header[3] = heroY;
      header[4] = partySize;
      header[5] = (byte) questText.getBytes().length;
      header[6] = (byte) (money / 100);
      header[7] = (byte) (money % 100);
      for (int index = 0; index < 20; ++index) {
        header[8 + index * 2] = (byte) (stats[index] / 100);
        header[8 + index * 2 + 1] = (byte) (stats[index] % 100);
      }
      header[48] = (byte) (stats[30] / 100);
      header[49] = (byte) (stats[30] % 100);
      header[50] = (byte) (stats[31] / 100);
      header[51] = (byte) (stats[31] % 100);
      // Item 0 is no item: its byte is header[51], the second hero's experience.
      for (int index = 1; index < 32; ++index) {
        header[51 + index] = itemCounts[index];
      }
      for (int index = 0; index < 6; ++index) {
        header[83 + index] = equipment[index];
      }
      for (int index = 0; index < 14; ++index) {
        header[89 + index] = unlockedSkills[index];
      }
      for (int index = 0; index < 64; ++index) {
        header[103 + index] = (byte) (flags[index] ? 1 : 0);
      }
      header[167] = heroDir;
      store.addRecord(header, 0, header.length);
      ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
      DataOutputStream dataOut = new DataOutputStream(byteOut);
      dataOut.writeUTF(questText);
      byte[] textRecord = byteOut.toByteArray();
      store.addRecord(textRecord, 0, textRecord.length);
      // Slots of 100 and above are chapter autosaves without map state.
      if (slot < 100) {
        byteOut.reset();
        // Map state: for each layer the tile grid row by row, then its object sprites, object
        // states and event types (so spent one-shot events stay spent), then introSeen.
        for (int layer = 0; layer < layerCount; ++layer) {
          for (byte row = 0; row < mapLayers[layer].mapWidth; ++row) {
            for (byte col = 0; col < mapLayers[layer].mapHeight; ++col) {
              dataOut.writeByte(mapLayers[layer].tileGrid[row][col]);
            }
          }
          dataOut.write(mapLayers[layer].objectSprite);
          dataOut.write(mapLayers[layer].objectState);
          dataOut.write(mapLayers[layer].eventType);
        }
        dataOut.writeBoolean(introSeen);
        byte[] mapRecord = byteOut.toByteArray();
        store.addRecord(mapRecord, 0, mapRecord.length);
      }
      return true;
    } catch (RecordStoreException ex) {
    } catch (IOException ex) {
    } finally {
      try {
        if (store != null) {
          store.closeRecordStore();
        }
      } catch (RecordStoreException ex) {
      }
    }
    return false;
  }

  /**
   * Restores a save and loads the chapter given by slot % 100. An autosave at slot chapter + 101
   * therefore resumes at the start of the next chapter, and a manual save reloads its own chapter;
   * slot 103, for example, loads chapter 3. Manual saves also restore layer, position, all flags
   * and the map state, while autosaves keep the chapter start and flags 0-8. Finally the music
   * setting is read again, defaulting to on.
   */
  private void loadGame() {
    if (recordStoreExists("ShengYuRMS")) {
      RecordStore store = null;
      try {
        store = RecordStore.openRecordStore("ShengYuRMS", false);
        byte[] header = store.getRecord(1);
        loadMap((byte) (header[0] % 100));
        if (header[0] < 100) {
          layerIndex = header[1];
          heroX = header[2];
          heroY = header[3];
          for (int index = 0; index < 64; ++index) {
            flags[index] = header[103 + index] == 1;
          }
        } else {
          for (int index = 0; index < 9; ++index) {
            flags[index] = header[103 + index] == 1;
          }
        }
        partySize = header[4];
        money = (short) (header[6] * 100 + header[7]);
        for (int index = 0; index < 20; ++index) {
          stats[index] = (short) (header[8 + index * 2] * 100 +
              header[8 + index * 2 + 1]);
        }
        // The experience hundreds byte is read unsigned, matching the cap in endBattle.
        stats[30] = (short) ((header[48] & 0xFF) * 100 + header[49]);
        stats[31] = (short) ((header[50] & 0xFF) * 100 + header[51]);
        heroDir = header[167];
        for (int index = 1; index < 32; ++index) {
          itemCounts[index] = header[51 + index];
        }
        for (int index = 0; index < 6; ++index) {
          equipment[index] = header[83 + index];
        }
        for (int index = 0; index < 14; ++index) {
          unlockedSkills[index] = header[89 + index];
        }
        byte[] textRecord = store.getRecord(2);
        questText =
            new DataInputStream(new ByteArrayInputStream(textRecord)).readUTF();
        if (header[0] < 100) {
          byte[] mapRecord = store.getRecord(3);
          ByteArrayInputStream byteIn = new ByteArrayInputStream(mapRecord);
          DataInputStream dataIn = new DataInputStream(byteIn);
          for (int layer = 0; layer < layerCount; ++layer) {
            for (byte row = 0; row < mapLayers[layer].mapWidth; ++row) {
              for (byte col = 0; col < mapLayers[layer].mapHeight; ++col) {
                mapLayers[layer].tileGrid[row][col] = dataIn.readByte();
              }
            }
            dataIn.read(mapLayers[layer].objectSprite);
            dataIn.read(mapLayers[layer].objectState);
            dataIn.read(mapLayers[layer].eventType);
          }
          introSeen = dataIn.readBoolean();
        }
        checkpointX = heroX;
        checkpointY = heroY;
        mapLayers[layerIndex].anchorX = heroX;
        mapLayers[layerIndex].anchorY = heroY;
        updateTiles(layerIndex);
      } catch (IOException ex) {
        screenState = stateError;
        repaint();
        // A key that was already released during the failed load is discarded.
        if (keyReleasedFlag) {
          pendingKey = -1000;
        }
      } catch (RecordStoreException ex) {
        screenState = stateError;
        repaint();
        if (keyReleasedFlag) {
          pendingKey = -1000;
        }
      } finally {
        try {
          if (store != null) {
            store.closeRecordStore();
          }
        } catch (RecordStoreException ex) {
        }
      }
    }
    try {
      RecordStore store = RecordStore.openRecordStore("sound", false);
      soundOn = store.getRecord(1)[0] == 1;
      store.closeRecordStore();
    } catch (RecordStoreException ex) {
      soundOn = true;
    }
  }

  /**
   * Opens a chapter file over HTTP and returns its stream, or throws IOException when the
   * connection or stream cannot be opened, including when the platform denies network access. The
   * connection object is closed at once; under the Generic Connection Framework an open stream
   * keeps the connection alive until the stream itself is closed.
   */
  private static InputStream openResource(String name) throws IOException {
    HttpConnection connection = null;
    InputStream stream = null;
    try {
      String url = new StringBuffer().append("http://wap.game.example/rpg/")
          .append(name).toString();
      Connection opened;
      if (url.startsWith("sms")) {
        opened = new XConnection();
      } else {
        opened = Connector.open(url);
      }
      connection = (HttpConnection) opened;
      stream = connection.openInputStream();
    } catch (IOException | SecurityException ex) {
    }
    if (connection != null) {
      try {
        connection.close();
      } catch (IOException ex) {
      }
    }
    if (stream == null) {
      throw new IOException();
    }
    return stream;
  }

  /**
   * Draws text with a one-pixel outline in shadowColor on all four sides (skipped when negative)
   * and the fill in textColor; an x of -1 centres it across screenWidth. The clip is reset to 320
   * x 240.
   */
  static void drawText(String text, int x, int y, int shadowColor, int textColor, int anchor,
      Graphics graphics) {
    if (x == -1) {
      x = (screenWidth - font.stringWidth(text)) / 2;
    }
    graphics.setFont(font);
    graphics.setClip(0, 0, 320, 240);
    if (shadowColor >= 0) {
      graphics.setColor(shadowColor);
      graphics.drawString(text, x + 1, y, anchor);
      graphics.drawString(text, x - 1, y, anchor);
      graphics.drawString(text, x, y + 1, anchor);
      graphics.drawString(text, x, y - 1, anchor);
    }
    graphics.setColor(textColor);
    graphics.drawString(text, x, y, anchor);
  }

  /**
   * Draws the screen for screenState, unless the payment dialog is showing. Game and battle
   * screens are drawn translated by (72, 16), and afterwards a border image is drawn at the
   * origin. The wipe grid goes over everything while waitCounter is set.
   */
  protected void paint(Graphics graphics) {
    if (PaymentDialog.drawIfVisible(graphics)) {
      return;
    }
    graphics.setFont(font);
    switch (screenState) {
    case stateGame:
      graphics.translate(72, 16);
      // After a resume, the first paint draws the scene plus the 'press any key' bar and sets
      // state 2; later paints show only the bar until keyPressed clears it.
      if (resumeState == 2) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        graphics.fillRect(0, screenHeight - lineHeight * 3 >> 1, screenWidth,
            lineHeight * 3);
        graphics.setColor(0);
        graphics.drawString("按任意键继续游戏",
            screenWidth - font.stringWidth("按任意键继续游戏") >> 1,
            screenHeight - lineHeight >> 1, 20);
        break;
      }
      drawGame(graphics);
      if (resumeState == 1) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        graphics.fillRect(0, screenHeight - lineHeight * 3 >> 1, screenWidth,
            lineHeight * 3);
        graphics.setColor(0);
        graphics.drawString("按任意键继续游戏",
            screenWidth - font.stringWidth("按任意键继续游戏") >> 1,
            screenHeight - lineHeight >> 1, 20);
        resumeState = 2;
      }
      break;
    case stateBattle:
      graphics.translate(72, 16);
      if (resumeState == 2) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        graphics.fillRect(0, screenHeight - lineHeight * 3 >> 1, screenWidth,
            lineHeight * 3);
        graphics.setColor(0);
        graphics.drawString("按任意键继续游戏",
            screenWidth - font.stringWidth("按任意键继续游戏") >> 1,
            screenHeight - lineHeight >> 1, 20);
        break;
      }
      // A cursor move only needs the HUD, so redrawNeeded false skips the full battle scene.
      if (redrawNeeded) {
        drawBattle(graphics);
      } else {
        drawField(graphics, activeHero, panelCursor);
      }
      if (defeated) {
        drawMessage(graphics, "你被打败了！");
      }
      if (resumeState == 1) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        graphics.fillRect(0, screenHeight - lineHeight * 3 >> 1, screenWidth,
            lineHeight * 3);
        graphics.setColor(0);
        graphics.drawString("按任意键继续游戏",
            screenWidth - font.stringWidth("按任意键继续游戏") >> 1,
            screenHeight - lineHeight >> 1, 20);
        resumeState = 2;
      }
      break;
    case stateMainMenu:
      graphics.drawImage(menuBackground, 0, 0, 20);
      graphics.drawImage(menuPointImage, 164, 128 + 15 * mainMenuIndex, 17);
      graphics.drawImage(worldMenuImage, 105, 126, 20);
      break;
    case stateIntro:
      // The first 13 intro ticks show the splash image centred on white, and ticks 14-27 play the
      // animation.
      if (introTick <= 13) {
        graphics.setClip(0, 0, 320, 240);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 320, 240);
        graphics.drawImage(menuBackground, 160, 120, 3);
        break;
      }
      if (introTick > 13 && introTick < 28) {
        tickIntro(graphics);
      }
      break;
    case stateHelp:
      drawPagedList(introLines, 160, 2, 9, graphics);
      break;
    case stateLoading:
      drawLoading(graphics);
      break;
    case stateError:
      drawError(graphics);
      break;
    case stateSettings:
      drawSettings(graphics);
      break;
    case stateAbout:
      drawPagedList(creditLines, 160, 2, 9, graphics);
      break;
    default:
      break;
    }
    if (screenState == stateGame || screenState == stateBattle) {
      graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
      graphics.setClip(0, 0, 320, 240);
      graphics.drawImage(borderImage, 0, 0, 20);
    }
    if (waitCounter > 0) {
      drawGrid(graphics);
    }
  }

  /**
   * Settings page: the music state on black, with change and back labels.
   */
  private void drawSettings(Graphics graphics) {
    graphics.setColor(0);
    graphics.setClip(0, 0, 320, 240);
    graphics.fillRect(0, 0, 320, 240);
    graphics.setColor(16777215);
    graphics.drawString(
        new StringBuffer().append("音乐:    ").append(soundOn ? "开" : "关").
        toString(), 160, 110, 17);
    drawTopKeys("更改", "返回", graphics);
  }

  /**
   * A held key keeps setting pendingKey, and keyReleasedFlag false tells handleInput not to clear
   * it.
   */
  protected void keyRepeated(int key) {
    pendingKey = key;
    keyReleasedFlag = false;
  }

  /**
   * The first key after a resume only removes the pause bar.
   */
  protected void keyPressed(int key) {
    if (resumeState == 2 && key != 0) {
      resumeState = 0;
      redrawNeeded = true;
      repaint();
      return;
    }
    pendingKey = key;
    keyReleasedFlag = false;
  }

  /**
   * After a release, the next handled key clears pendingKey so its action does not repeat.
   */
  protected void keyReleased(int key) {
    keyReleasedFlag = true;
  }

  /**
   * Processes pendingKey once on the main thread and returns whether anything ran at the normal
   * pace. -1000 means no key and returns false, except while firstFrame is set, when the map
   * handler still runs so that entry events fire.
   */
  private boolean handleInput(int key) {
    if (key == -1000 && !firstFrame) {
      return false;
    }
    redrawNeeded = true;
    int action = 0;
    // Soft keys and the no-key value pass through raw, and other codes map to game actions (1 up,
    // 2 left, 5 right, 6 down, 8 fire).
    if (key != -1000 && key != keyLeftSoft && key != keyRightSoft) {
      try {
        action = getGameAction(key);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    } else {
      action = key;
    }
    // Only walking keys keep repeating while held.
    if (screenState != stateGame || uiState != uiMap ||
        action != 2 && action != 5 && action != 1 && action != 6) {
      keyReleasedFlag = true;
    }
    switch (screenState) {
    case stateGame:
      // The first handled game key frees the menu background and resets the loading bar.
      menuBackground = null;
      loadProgress = 0;
      loadPhase = 0;
      handleGameKey(action);
      break;
    case stateBattle:
      handleMenuKey(action);
      break;
    case stateMainMenu:
      switch (action) {
      case keyLeftSoft:
      case 8:
        switch (mainMenuIndex) {
        case 0:
          // New game is only offered once Purchase.service reports the content unlocked; otherwise
          // the payment dialog opens and the key is dropped.
          if (!Purchase.service.isUnlocked()) {
            PaymentDialog.open(0);
            pendingKey = -1000;
            break;
          }
          playSound(1);
          startNewGame();
          break;
        case 1:
          loadGame();
          playSound(0);
          break;
        case 2:
          screenState = stateSettings;
          break;
        case 3:
          screenState = stateHelp;
          break;
        case 4:
          screenState = stateAbout;
          break;
        case 5:
          quitRequested = true;
          break;
        default:
          break;
        }
        break;
      case 1:
        --mainMenuIndex;
        // Continue (index 1) is skipped when no save exists, in both directions.
        if (mainMenuIndex == 1 && !recordStoreExists("ShengYuRMS")) {
          --mainMenuIndex;
        }
        if (mainMenuIndex == -1) {
          mainMenuIndex = 5;
        }
        break;
      case 6:
        ++mainMenuIndex;
        if (mainMenuIndex == 1 && !recordStoreExists("ShengYuRMS")) {
          ++mainMenuIndex;
        }
        if (mainMenuIndex == 6) {
          mainMenuIndex = 0;
        }
        break;
      default:
        break;
      }
      break;
    case stateIntro:
      openMainMenu();
      playSound(0);
      break;
    case stateHelp:
    case stateAbout:
      switch (action) {
      case keyRightSoft:
        listPage = 0;
        screenState = stateMainMenu;
        break;
      case 1:
        if (listPage > 0) {
          --listPage;
        }
        break;
      case 6:
        if (listPage < pageCount - 1) {
          ++listPage;
        }
        break;
      default:
        break;
      }
      break;
    case stateError:
      if (action == keyRightSoft) {
        openMainMenu();
      }
      break;
    case stateSettings:
      switch (action) {
      case keyRightSoft:
        screenState = stateMainMenu;
        break;
      case keyLeftSoft:
      case 8:
        soundOn = !soundOn;
        if (soundOn) {
          playSound(0);
        } else {
          stopSounds();
        }
        saveSoundSetting();
        break;
      default:
        break;
      }
      break;
    default:
      break;
    }
    // Every handled key paints and waits 200 ms, which sets the walking speed; if the key was
    // released meanwhile, it is cleared.
    frameWait(200);
    if (keyReleasedFlag) {
      pendingKey = -1000;
    }
    // The pause menu returns false so that run repaints it every 55 ms, which animates its cursor.
    if (screenState == stateGame && uiState == uiPauseMenu) {
      return false;
    }
    return true;
  }

  /**
   * Loads the menu background, shows the main menu with the first entry selected and starts the
   * music.
   */
  private void openMainMenu() {
    menuBackground = loadImage("/m.png");
    screenState = stateMainMenu;
    mainMenuIndex = 0;
    playSound(0);
  }

  /**
   * Resets the party and loads chapter 0; a load failure shows the error screen.
   */
  private void startNewGame() {
    introSeen = false;
    resetState();
    try {
      loadMap((byte) 0);
    } catch (IOException ex) {
      screenState = stateError;
      repaint();
    }
  }

  /**
   * The constructor's thread finds threadStarted false and becomes the main thread. It loads hero
   * art and plays 28 intro ticks of 100 ms, swapping the background at ticks 7 and 14 and setting
   * key code 53 at the end to leave the intro. It then handles input until quit and destroys the
   * MIDlet.
   */
  public void run() {
    try {
      if (threadStarted) {
        // Secondary thread: animates the loading screen.
        while (screenState == stateLoading) {
          repaint();
          blinkFlag = !blinkFlag;
          Thread.sleep(100L);
        }
      } else {
        threadStarted = true;
        loadManImage();
        while (introTick < 28) {
          ++introTick;
          if (introTick == 7) {
            menuBackground = loadImage("/l00.png");
          } else if (introTick == 14) {
            menuBackground = loadImage("/l1.png");
          }
          repaint();
          Thread.sleep(100L);
          if (introTick == 28) {
            pendingKey = 53;
          }
        }
        while (!quitRequested) {
          if (PaymentDialog.visible) {
            frameWait(55);
            continue;
          }
          // When nothing was handled, an idle battle command grid or the pause menu repaints every
          // 55 ms without a full battle redraw, so its cursor blinks; other screens sleep 100 ms.
          if (!handleInput(pendingKey)) {
            if (screenState == stateBattle && panelMode == 0 ||
                screenState == stateGame && uiState == uiPauseMenu) {
              frameWait(55);
              redrawNeeded = false;
              continue;
            }
            Thread.sleep(100L);
          }
        }
        RPGMIDlet.midlet.destroyApp(true);
      }
    } catch (InterruptedException ex) {
    }
  }

  /**
   * Paints synchronously, then sleeps for whatever is left of delay ms, so each call lasts at
   * least that long on the calling thread; a 30 ms paint in frameWait(100) sleeps 70 ms. Script,
   * movement and battle animations are chains of these calls, and input handling waits while they
   * run.
   */
  private void frameWait(int delay) {
    long startTime = System.currentTimeMillis();
    repaint();
    serviceRepaints();
    long elapsed = System.currentTimeMillis() - startTime;
    if (elapsed < delay) {
      try {
        Thread.sleep(delay - elapsed);
      } catch (InterruptedException ex) {
      }
    }
  }

  /**
   * Returns 0 to bound - 1: the unsigned shift clears the sign bit before the remainder, and bound
   * must be positive, since 0 throws ArithmeticException.
   */
  private static int randomInt(int bound) {
    return (random.nextInt() >>> 1) % bound;
  }

  /**
   * Checks the MIDlet suite's record store names; listRecordStores returns null when there are
   * none.
   */
  private static boolean recordStoreExists(String name) {
    String[] names = RecordStore.listRecordStores();
    if (names != null) {
      for (byte index = 0; index < names.length; ++index) {
        if (names[index].equals(name)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Returns null when the image cannot be read.
   */
  public Image loadImage(String name) {
    try {
      return Image.createImage(name);
    } catch (IOException ex) {
      return null;
    }
  }

  /**
   * Splits text into lines at breakChar, or just before the character that would make a line wider
   * than maxWidth; a breakChar at the start of what remains gives an empty line. Example: with
   * 10-pixel characters and maxWidth 35, 'abcdefg' becomes 'abc', 'def' and 'g'.
   */
  private static String[] wrapText(String text, int maxWidth, Font textFont, char breakChar) {
    Vector lines = new Vector();
    int start = 0;
    int length = text.length();
    while (start < length) {
      if (text.charAt(start) == breakChar) {
        lines.addElement("");
        ++start;
        continue;
      }
      boolean broke = false;
      for (int span = 1; start + span < length; ++span) {
        if (text.charAt(start + span) == breakChar) {
          lines.addElement(text.substring(start, start + span));
          start += span + 1;
          broke = true;
          break;
        }
        if (textFont.charsWidth(text.toCharArray(), start, span + 1) >
            maxWidth) {
          lines.addElement(text.substring(start, start + span));
          start += span;
          broke = true;
          break;
        }
      }
      if (!broke) {
        lines.addElement(text.substring(start));
        break;
      }
    }
    int size = lines.size();
    String[] result = new String[size];
    for (int index = 0; index < size; ++index) {
      result[index] = (String) lines.elementAt(index);
    }
    return result;
  }

  /**
   * Stops music and treats any held key as released while the canvas is hidden.
   */
  protected void hideNotify() {
    stopSounds();
    wasHidden = true;
    keyReleasedFlag = true;
  }

  /**
   * On return, restarts music if it is on and, in game or battle, asks paint to show the 'press
   * any key' bar.
   */
  protected void showNotify() {
    if (wasHidden) {
      if (soundOn) {
        playSound(0);
      }
      redrawNeeded = true;
      if (screenState == stateGame || screenState == stateBattle) {
        resumeState = 1;
      }
      repaint();
      wasHidden = false;
    }
  }

  /**
   * Draws one page of rowCount lines centred on x; pageCount is worked out again on each paint and
   * read by handleInput. Example: 28 help lines at 9 per page give 4 pages, the last showing 28 -
   * 27 = 1 line.
   */
  public void drawPagedList(String[] items, int x, int y, int rowCount, Graphics graphics) {
    pageCount = items.length % rowCount == 0 ? items.length / rowCount :
        items.length / rowCount + 1;
    int shown;
    if ((listPage + 1) * rowCount >= items.length) {
      shown = items.length - rowCount * listPage;
    } else {
      shown = rowCount;
    }
    graphics.setColor(0);
    graphics.setClip(0, 0, 320, 240);
    graphics.fillRect(0, 0, 320, 240);
    graphics.setFont(font);
    for (int row = 0; row < shown; ++row) {
      graphics.setColor(16777215);
      graphics.drawString(items[row + listPage * rowCount], x, y +
          row * (lineHeight + 1), 17);
    }
    drawTopKeys(new StringBuffer().append(listPage + 1).append("/").
                append(pageCount).toString(), "返回", graphics);
  }

  /**
   * Draws soft-key labels at the bottom corners of the screenWidth x screenHeight area, white with
   * a black outline.
   */
  static void drawBottomKeys(String left, String right, Graphics graphics) {
    if (left != null) {
      drawText(left, 3, screenHeight - lineHeight, 0, 16777215, 20, graphics);
    }
    if (right != null) {
      drawText(right, screenWidth - font.stringWidth(right) - 2,
          screenHeight - lineHeight, 0, 16777215, 20, graphics);
    }
  }

  /**
   * Same labels placed on the bottom row of the fixed 320 x 240 area, used by the full-screen
   * settings and list pages.
   */
  static void drawTopKeys(String left, String right, Graphics graphics) {
    if (left != null) {
      drawText(left, 3, 240 - lineHeight, 0, 16777215, 20, graphics);
    }
    if (right != null) {
      drawText(right, 320 - font.stringWidth(right) - 2,
          240 - lineHeight, 0, 16777215, 20, graphics);
    }
  }

  /**
   * Reads the sound resource into one buffer per player (3084 bytes for the single player) and
   * builds a MIDI player from it; a loop count of -1 repeats without end. Any failure is printed
   * and leaves that player unset.
   */
  private static void loadSounds(String name) {
    try {
      InputStream resourceStream = "a".getClass().getResourceAsStream(name);
      for (int index = 0; index < players.length; ++index) {
        int size = soundSizes[index << 1];
        soundData[index] = new byte[size];
        resourceStream.read(soundData[index], 0, size);
        if (soundData[index] != null) {
          soundStreams[index] = new ByteArrayInputStream(soundData[index]);
          soundTypeIndex[index] = (byte) soundSizes[index * 2 + 1];
          players[index] = Manager.createPlayer(soundStreams[index],
              soundTypes[soundTypeIndex[index]]);
          players[index].setLoopCount(-1);
          players[index].realize();
        }
      }
      resourceStream.close();
      System.gc();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Starts the single player when music is on and it is not already started; the index is fixed at
   * 0, so soundIndex does not change the track. Failures set soundError.
   */
  public static void playSound(int soundIndex) {
    int index = 0;
    if (soundOn && index >= 0 && index < players.length) {
      if (isSoundPlaying(index)) {
        return;
      }
      stopSounds();
      try {
        if (players[index] != null) {
          players[index].realize();
          players[index].prefetch();
          players[index].start();
        }
      } catch (Exception ex) {
        soundError = true;
        ex.printStackTrace();
      }
    }
  }

  /**
   * Stops every player in the STARTED state, which MMAPI numbers 400.
   */
  private static void stopSounds() {
    try {
      for (int index = 0; index < players.length; ++index) {
        if (players[index] != null && players[index].getState() == 400) {
          players[index].stop();
        }
      }
    } catch (Exception ex) {
    }
  }

  private static boolean isSoundPlaying(int index) {
    return players[index] != null && players[index].getState() == 400;
  }

  /**
   * Moves introFrame through 10 to 24, so drawTransition gets steps 0 to 14 over and over; steps
   * outside 1-10 draw only the background colour.
   */
  private void tickIntro(Graphics graphics) {
    drawTransition(introFrame - 10, graphics);
    if (introFrame >= 24) {
      introFrame = 10;
    }
    ++introFrame;
  }

  /**
   * Draws part of menuBackground through a clip window for each step, each case shifting the image
   * so a different region lands in the window; steps 8-10 hold the final frame.
   */
  public void drawTransition(int step, Graphics graphics) {
    graphics.setClip(0, 0, 320, 240);
    graphics.setColor(15395305);
    graphics.fillRect(0, 0, 320, 240);
    int originX = 109;
    int originY = 98;
    switch (step) {
    case 1:
      graphics.setClip(originX - 79, originY - 29, 67, 69);
      graphics.drawImage(menuBackground, originX - 79, originY - 29, 20);
      break;
    case 2:
      graphics.setClip(originX - 37, originY - 29, 67, 69);
      graphics.drawImage(menuBackground, originX - 37, originY - 29, 20);
      break;
    case 3:
      graphics.setClip(originX - 28, originY - 30, 67, 69);
      graphics.drawImage(menuBackground, originX - 28 - 67, originY - 30, 20);
      break;
    case 4:
      graphics.setClip(originX - 28, originY - 30, 67, 69);
      graphics.drawImage(menuBackground, originX - 28 - 135, originY - 30, 20);
      break;
    case 5:
      graphics.setClip(originX - 16, originY - 20, 48, 47);
      graphics.drawImage(menuBackground, originX - 16, originY - 20 - 70, 20);
      break;
    case 6:
      graphics.setClip(originX - 6, originY - 8, 108, 53);
      graphics.drawImage(menuBackground, originX - 6 - 48, originY - 8 - 70, 20);
      break;
    case 7:
      graphics.setClip(originX - 2, originY - 2, 104, 46);
      graphics.drawImage(menuBackground, originX - 2, originY - 2 - 122, 20);
      break;
    case 8:
    case 9:
    case 10:
      graphics.setClip(originX, originY, 102, 44);
      graphics.drawImage(menuBackground, originX - 104, originY - 122, 20);
      break;
    default:
      break;
    }
  }

  /**
   * Starts a shake lasting frames battle paints; drawBattle flips shakeOffset between 1 and -1 on
   * each paint until then.
   */
  public void startShake(int frames) {
    this.shakeTimer = frames;
    shakeOffset = 1;
  }

  /**
   * Rewrites the 'sound' store as one record of one byte, 1 for on, which the constructor and
   * loadGame read back as record 1.
   */
  public void saveSoundSetting() {
    try {
      RecordStore.deleteRecordStore("sound");
    } catch (RecordStoreException ex) {
    }
    try {
      RecordStore store = RecordStore.openRecordStore("sound", true);
      byte[] soundRecord = new byte[1];
      soundRecord[0] = (byte) (soundOn ? 1 : 0);
      store.addRecord(soundRecord, 0, soundRecord.length);
      store.closeRecordStore();
    } catch (RecordStoreException ex) {
    }
  }
}

/*
 * Provides static lookup tables that turn small integer codes into display labels or packed RGB
 * colours, each array indexed by its code (colorNames[2] labels colour code 2). The arrays are
 * public static final, so the references are fixed but their elements are not: writing an entry
 * changes it for every reader. Some tables run in parallel and must keep the same order and
 * length, as noted at each.
 */
package unnamed;

public final class GameDataTables {
    public static final String[] statusNames = {"未开放", "测试中", "开放中", "维护中"};
    public static final String[] genderNames = {"男", "女"};
    public static final String[] factionNames = {"洛", "漠", "邪"};
    /**
     * Same first three entries as factionNames with one more appended, so any code valid for
     * factionNames picks the same label here.
     */
    public static final String[] factionNamesWithDing = {"洛", "漠", "邪", "鼎"};
    public static final String[] weaponTypeNames = {"弓", "弩", "魔杖", "刀", "剑", "斧", "枪", "戟", "大斧"};
    /**
     * forgeMenuLabels is this same array object, so reordering or editing an entry here changes
     * the forge menu too.
     */
    public static final String[] jobNames = {"狂战士", "武士", "神射手", "道士"};
    /** First list of the equipment-forge screen (ShopScreen): the job whose recipes request 17/22 asks for, in the order of Equipment's job mask. */
    public static final String[] forgeMenuLabels = jobNames;
    public static final String[] colorNames = {"白", "绿", "黄", "橙", "紫"};
    /**
     * Index-aligned with colorNames and colorHexCodes, five entries each: colorValues[i] is the
     * 0xRRGGBB form of colorHexCodes[i] (index 1 is 0x7aea03 and "7aea03"), so all three must
     * change together.
     */
    public static final int[] colorValues = {0xffffff, 0x7aea03, 0xfff603, 0xfc7e03, 0xff00a2};
    public static final String[] colorHexCodes = {"ffffff", "7aea03", "fff603", "fc7e03", "ff00a2"};
    public static final String[] bodyPartNames = {"头", "颈", "胸", "脚", "饰物", "婚戒", "左手", "右手", "双手", "护腿", "肩膀"};
    public static final String[] cardTypeNames = {"怪物卡", "时装卡"};

    static {
        String[] rarityNames = {"普遍", "魂魄", "锻造", "唯一", "骑宠"};
        String[] itemTypeNames = {"普遍道具", "飞趣币", "飞趣币道具", "任务书", "飞趣宝道具", "帮派道具", "骑宠道具"};
        String[] cardKindNames = {"普通道具", "怪物形象卡", "时装卡", "骑宠形象卡"};
        String[] renewableNames = {"不能续费", "可以续费"};
        String[] timedNames = {"非限时", "是限时"};
    }

    public static final String[] combatAttributeNames = {"攻击", "魔法", "伤害"};
    public static final String[] modifierWords = {"增加", "增加", "设置为"};
    public static final String[] levelNumerals = {"一", "二", "三", "四", "五"};

    static {
        String[] numerals1 = {"一", "二", "三"};
        String[] numerals2 = {"一", "二", "三"};
    }

    public static final String[] attributeNames = {"等级", "经验", "生命", "内力", "最大生命", "最大内力", "最小攻击力", "最大攻击力", "防御力", "武功伤害", "抗性", "必杀率", "闪躲率", "命中率", "力量", "敏捷", "体质", "内功", "分配点"};
    public static final String[] profileFieldNames = {"ID", "名字", "性别", "势力", "红名值", "帮派"};
    public static final String[] encounterOptionNames = {"遇怪几率", "魂魄掉落", "金钱掉落", "打怪经验", "翅膀", "自动+血", "自动+蓝", "帮贡", "红名等级限制"};

    static {
        String[] extendedAttributeNames = {"等级", "经验", "生命", "内力", "最大生命", "最大内力", "最小攻击力", "最大攻击力", "防御力", "武功伤害", "抗性", "必杀", "闪躲", "命中", "力量", "敏捷", "体质", "内功", "分配点", "中毒", "定身", "麻痹", "复活", "反弹", "吸血"};
        String[] targetNames = {"友方", "敌方", "自身"};
    }

    public static final String[] titlePrefixes = {"", "", "帮", "日", "", "声"};

    static {
        String[] relationNames = {"仇恨", "敌对", "警惕", "冷淡", "中立", "友善", "尊敬", "崇拜", "敬仰", "辉煌"};
    }

    /**
     * The first nine entries follow itemCategoryNames in the same order, with index 2 differing
     * only in wording, so a code below 9 names the same category in both tables; codes 9 and up
     * exist only here.
     */
    public static final String[] rewardCategoryNames = {"装备", "道具", "技能书", "怪物", "金钱", "魂魄", "个人贡献", "帮派贡献", "骑宠", "骑上骑宠", "洛声望", "漠声望", "邪声望", "鼎声望", "帮派声望", "世界声望"};
    public static final String[] itemCategoryNames = {"装备", "道具", "技能", "怪物", "金钱", "魂魄", "个人贡献", "帮派贡献", "骑宠"};
    public static final String[] npcTags = {"", "普通NPC", "(杂)", "(技)", "(魂)", "(寄)", "(锻)", "(缉)", "(恢)", "(帮)", "(师)", "(婚)", "(传)", "(游)", "(票)"};

    static {
        String[] rewardModeNames = {"单个奖励", "多选奖励"};
        // The only assignment to the blank final areaNames; Java accepts it before the declaration
        // below because it is a plain assignment, and a second assignment anywhere would not
        // compile.
        areaNames = new String[] {"主城", "城市", "村庄", "平原", "雪地", "沙漠", "迷宫"};
        String[] sceneNames = {"遇怪场景", "竞技场", "非遇怪场景", "副本非遇怪场景", "副本遇怪场景", "会客室", "帮会驻地"};
    }

    /** Area kinds, indexed by the scene's area index (map header). */
    public static final String[] areaNames;

    public static final String[] senderNames = {"系统", "GM"};
    public static final String[] guildRankNames = {"帮众", "长老", "护法", "帮主"};

    static {
        String[] rankingNames = {"魅力女性排行榜", "财富排行榜", "资历排行榜", "等级排行榜", "PK排行榜", "帮派排行榜", "推荐排行榜", "声望排行榜"};
    }

    public static final int[] rankListColors = {0xff0505, 0xff0505, 0xFF544D, 0xFF4D4A, 0xffffff, 0x73FF52, 0x9AFF56, 0x3FE203, 0x52F303, 0x04AD13};

    static {
        String[] bossNames = {"非随机boss", "随机怪", "随机boss"};
        String[] codeNames = {"01", "02", "03", "05", "13", "08", "06", "11", "09", "14"};
        String[] channelNames = {"鼎讯", "当乐", "捉鱼", "手游天下", "当乐2", "17173", "game1313", "网游部落", "掌控", "猫扑"};
    }

    public static final String[] gemToolNames = {"开孔器", "元素升级石", "保护石"};

    static {
        String[] guildBuildingNames = {"帮会贡献", "帮会等级", "帮会大厅", "青龙堂", "白虎堂", "朱雀堂", "玄武堂", "麒麟堂", "演武堂", "地表", "装饰物1", "装饰物2"};
    }

    public static final String[] consignmentTypeNames = {"金币寄售", "金条寄售"};
    public static final String[] enhanceCharmNames = {"精炼石", "保底符", "幸运符", "必成符"};
}

/**
 * Holds constant Chinese display strings: a help and contact text with one display line per entry
 * and blank entries as spacers, and two save-outcome messages with success first and failure
 * second. It also holds three four-entry menu label sets and nine status labels.
 */
public class TextTables {
   public static final String[] helpText = new String[]{"游戏介绍：", "        传说吕洞宾风流潇", "洒，生性多情，他为民", "除暴安良，斩妖除怪，", "同时却又好酒好色，是", "八仙中人情味最浓的一", "个。故事以吕洞宾与白", "牡丹的爱情纠葛为主线", "，话说吕洞宾对洛阳城", "中的青楼花魁白牡丹一", "见钟情，不料白牡丹却", "对他无意，于是吕洞宾", "施展神通三戏白牡丹，", "并击败企图夺取白牡丹", "真元的色妖，终于让白", "牡丹动了真情。", "", "操作说明：", "方向键或2，4，6，8", "数字键控制主角移动， ", "地图中左软键显示菜单", "，右软键显示状态。界", "面中左软键或通话键选", "择菜单，右软键退出或", "返回上级界面。主角在", "战斗中如果生命值为0", "则游戏失败。", "", "客服信息：", "服务提供商：", "    示例公司", "电话：", "    010-55501234", "Email：", "    service@support.example", "", "制作：示例工作室", ""};
   public static final String[] saveResults = new String[]{"游戏已保存成功", "游戏保存失败！"};
   public static final String[] exploreMenu = new String[]{"查看", "对话", "物品", "战斗"};
   public static final String[] battleMenu = new String[]{"攻击", "防御", "物品", "逃跑"};
   public static final String[] statusLabels = new String[]{"状态", "生命：", "攻击：", "防御：", "金钱：", "武器：", "装备：", "升级还需经验：", "等级："};
   public static final String[] mainMenu = new String[]{"保存游戏", "载入游戏", "游戏帮助", "退出游戏"};
}

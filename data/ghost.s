; The ghost: a battle that can't be fled; the win ends the story.
@2
showMessageBox 0 "哈哈，又来一个送死的！"
runStage 1 2
ifnot :lost 2 = 8
setUnitSprite 3 0
set 64 1
slideBanner 8 0 0 2
showMessageBox 0 "鬼怪被降服，森林恢复了平静。"
slideBanner 8 0 0 3
fillScreen 1
drawItemIcon 2 24 40
refreshAndWait 40
sleepUntilResume 1500
fadeOut 1
end 0
:lost
end 7

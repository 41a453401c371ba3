; The slime: a battle that can be fled.
@2
showMessageBox 0 "一只妖怪扑了过来！"
runStage 0 2
ifnot :notwon 2 = 8
setUnitSprite 1 0
showMessageBox 0 "妖怪被消灭了。"
end 0
:notwon
ifnot :fled 2 = 7
end 7
:fled
showMessageBox 0 "你逃走了。"
end 0

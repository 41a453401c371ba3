; The shop: menu panel 1 until the player cancels (255).
@2
showMessageBox 0 "欢迎光临！"
:menu
clearMenu 1
addMenuItem 1 "药草   50" "恢复生命30点"
addMenuItem 1 "干粮   30" "恢复体力20点"
addMenuItem 1 "木剑 1500" "攻击力加15"
addMenuItem 1 "布甲 1000" "防御力加10"
runMenuPanel 1 ""
ifnot :not0 1 = 0
ifnot :poor 201 > 49
sub 201 50
addInventoryItem 1 1
goto :menu
:not0
ifnot :not1 1 = 1
ifnot :poor 201 > 29
sub 201 30
addInventoryItem 2 1
goto :menu
:not1
ifnot :not2 1 = 2
ifnot :poor 201 > 1499
sub 201 1500
addInventoryItem 3 1
goto :menu
:not2
ifnot :bye 1 = 3
ifnot :poor 201 > 999
sub 201 1000
addInventoryItem 4 1
goto :menu
:poor
showMessageBox 0 "你的钱不够。"
goto :menu
:bye
showMessageBox 0 "欢迎再来！"
end 0

; The gate guard: the player shows him an item; the jade opens the gate.
@2
ifnot :open 62 = 0
showMessageBox 0 "站住！没有信物不得出城。"
runInventoryScreen 0 "出示物品"
ifnot :wrong 0 = 5
addInventoryItem 5 0
showMessageBox 0 "原来是长老的信物，请。"
setTileFlag 7 6 0
set 62 1
setUnitPos 3 8 7
moveUnitTowards 0 7 8
end 0
:wrong
showMessageBox 0 "这不是信物。"
end 0
:open
showMessageBox 0 "路上小心。"
end 0

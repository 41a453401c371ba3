; The priest: rest, training (a level for 1000) or news of the ghost, on menu panel 2.
@2
clearMenu 2
addMenuItem 2 "休息" "恢复全部生命"
addMenuItem 2 "修炼" "花费1000升一级"
addMenuItem 2 "打听" "打听鬼怪的下落"
runMenuPanel 2 ""
ifnot :not0 2 = 0
setLevel 0 0
showMessageBox 0 "你休息了一会，生命恢复了。"
end 0
:not0
ifnot :not1 2 = 1
ifnot :top 204 < 19
ifnot :poor 201 > 999
sub 201 1000
setLevel 1 0
showMessageBox 0 "修炼有成，等级提升了！"
end 0
:top
showMessageBox 0 "你已修炼到顶了。"
end 0
:poor
showMessageBox 0 "你的钱不够。"
end 0
:not1
ifnot :bye 2 = 2
showMessageBox 0 "鬼怪就住在北边。"
scrollViewTo 2 0
sleepUntilResume 800
setViewPos 4 2
showMessageBox 0 "小心行事。"
:bye
end 0

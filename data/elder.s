; The elder: gives the jade the first time.
@2
ifnot :again 61 = 0
showMessageBox 7 "年轻人，南边的森林里有鬼怪作乱，百姓不得安宁，你去看看吧。"
showMessageBox 0 "这块玉佩是我的信物，守卫见了就会放你过去。"
addInventoryItem 5 1
set 61 1
end 0
:again
showMessageBox 7 "森林里的鬼怪很厉害，先去商店买些装备吧。"
end 0

# Item table, read by ItemTemplate.load.
# i<id>=name,type,subtype,price,icon,attack,defense,hpGain,spGain,weaponType,stackable,maxStack,level,description
# type: 0 weapon, 1 armour, 2 skill book, 3 potion, 4 quest item, 5 special item
subtypes=刀剑,棍棒,斧锤,布衣
ids=1,4
i1=铁剑,0,0,100,1,8,0,0,0,0,0,1,1,一把普通的铁剑
i4=擎天香丹,3,0,50,4,0,0,30,0,0,1,10,1,回复30点HP

# A fight with a foe far above the hero on map 1 (ms/s1.dat). normal=required roles,enemy count,exp base
normal=1,1,20
r1=0
# x,y,direction of member slots 0-5
r=8,5,0,8,6,0,8,4,0,7,5,0,7,6,0,7,4,0
# name,model group,model id,x,y,id,direction,level,attack,defence,speed,skill id,skill level,exp,pursues
e1=魔教护法,0,1,11,5,61,1,10,40,20,30,-21,3,50,1

# The prologue war on map 13. normal=required roles,enemy count,exp base
normal=2,3,20
r1=19
r2=18
# x,y,direction of member slots 0-5 (1: 柳飞花, 2: 飞天道长)
r=8,8,0,8,9,0,8,11,0,6,8,0,6,10,0,6,12,0
# name,model group,model id,x,y,id,direction,level,attack,defence,speed,skill id,skill level,exp,pursues
e1=山贼,0,0,12,9,50,1,1,12,4,25,-20,1,10,1
e2=山贼,0,0,12,11,51,1,1,12,4,24,-20,1,10,1
e3=山贼头目,0,1,13,10,52,1,2,15,6,22,-21,1,15,1

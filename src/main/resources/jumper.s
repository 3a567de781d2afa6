# Jump points: m<stage>=count, then per point x,y,stage,destX,destY,dir; stage 0 adds the
# destination's name (listed by the ticket item 124). Directions: 0 right, 1 left, 2 down, 3 up.
m0=1,18,10,1,2,10,0,镇外小路
m1=1,1,10,0,17,10,1

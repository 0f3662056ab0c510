k = getChar
say $k 0 "你竟敢偷袭我！"
fight 0 0 $k
r = getFightResult
if r = 0 win
end
:win
say $k 0 "……我认栽了。"
changeNpcAtt 0 "声望" -5

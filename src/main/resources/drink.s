k = getChar
say $k 0 "来，不醉不归！"
gotoSmallGame 2
r = getSmallResult
if r < 10 drunk
say $k 0 "好酒量，佩服！"
end
:drunk
say $k 0 "哈哈，你醉了。"

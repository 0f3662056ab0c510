k = getChar
gotoSmallGame 3
r = getSmallResult
if r = 0 caught
end
:caught
say $k 0 "好大胆的小贼！"
changeNpcAtt $k "友好度" -10

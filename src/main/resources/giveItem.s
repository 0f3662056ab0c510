k = getChar
p = getPrice
if p < 100 small
say $k 0 "如此厚礼，多谢多谢！"
changeNpcAtt $k "友好度" 20
end
:small
say $k 0 "多谢。"
changeNpcAtt $k "友好度" 5

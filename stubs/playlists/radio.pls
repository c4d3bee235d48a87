[playlist]
NumberOfEntries=1
File1=http://127.0.0.1:8765/radio?pls
Title1=Talvetix Radio
Length1=-1
Version=2

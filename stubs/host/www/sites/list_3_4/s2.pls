[playlist]
NumberOfEntries=1
File1=http://localhost:8642/stream/s2
Title1=Station 2

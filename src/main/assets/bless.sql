INSERT INTO bless (book, chapter, verse, sent) VALUES (10, 1, '1', 0);
INSERT INTO bless (book, chapter, verse, sent) VALUES (10, 2, '2', 0);
INSERT INTO bless (book, chapter, verse, sent) VALUES (20, 1, '2', 0);
INSERT INTO bless (book, chapter, verse, sent) VALUES (30, 1, '1', 0);

-- Test repository, run after schema.sql on every connect: every statement must be repeatable.
-- Load it into the file database with: java -cp <classpath> org.h2.tools.RunScript -url jdbc:h2:./data/subscription -user sa -script src/test/resources/testdata.sql
RUNSCRIPT FROM 'classpath:testdata/repository.sql';
RUNSCRIPT FROM 'classpath:testdata/admin.sql';

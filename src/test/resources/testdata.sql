-- Test repository, run after schema.sql on every connect: every statement must be repeatable.
RUNSCRIPT FROM 'classpath:testdata/repository.sql';
RUNSCRIPT FROM 'classpath:testdata/siteinfo-site.sql';
RUNSCRIPT FROM 'classpath:testdata/personalization.sql';
RUNSCRIPT FROM 'classpath:testdata/addresses.sql';
RUNSCRIPT FROM 'classpath:testdata/subscriptions.sql';
RUNSCRIPT FROM 'classpath:testdata/admin.sql';
